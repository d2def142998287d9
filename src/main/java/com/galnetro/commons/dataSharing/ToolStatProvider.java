/*
 * Serves queued tool and content statistics, each stored as one JSON file, through a content
 * provider and deletes them on request. The URI's type parameter picks the folder: tool stats go
 * under "tool/<tool>/", content additions and deletions under "ContentForStats/<tool>/ToAdd/" or
 * "ToDelete/". query walks tool folders and stat files in sorted name order, fills missing server
 * IDs from the app's syncrow files, and returns each stat as JSON text plus its tool name. delete
 * repeats the same walk and selection with the same limit, so it removes the rows query handed
 * out, as long as the files do not change between the calls. Both hold back stats whose server IDs
 * are still unknown and that are younger than the upload delay.
 */
package com.galnetro.commons.dataSharing;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolStatProvider extends GalnetroProvider {


	private static final String TAG = "ToolStatProvider";
	/**
	 * Values accepted for the URI's type parameter; anything else falls back to TOOL_TYPE.
	 */
	public static final String TOOL_TYPE = "tool";
	public static final String CONTENT_ADD_TYPE = "content_add";
	public static final String CONTENT_DELETE_TYPE = "content_delete";

	/**
	 * Cursor columns for query: the stat's JSON text and the name of the tool folder it came from.
	 */
	static final String[] COLUMNS = {
			"json",
			"endpoint",
	};

	/**
	 * Maps a tool folder name to the only package in which package server IDs are collected for
	 * it.
	 */
	private static final HashMap<String, String> toolIdsToCollect = new HashMap<String, String>() {{
		put("sequence_stat", "com.galnetro.sequences");
		put("quiz_stat", "com.galnetro.socialhandy");
	}};

	/**
	 * Maps a tool folder name to the only package in which group server IDs are collected for it.
	 */
	private static final HashMap<String, String> toolGroups = new HashMap<String, String>() {{
		put("quiz_stat", "com.galnetro.socialhandy");
	}};


    protected String getFolderPath(String type) {
        // Both content types share one root folder and are told apart by getSubFolderPath. Tool
        // stats sit directly in each tool's folder.
        return (type.equals(CONTENT_ADD_TYPE) || type.equals(CONTENT_DELETE_TYPE) ? "ContentForStats/" : "tool/");
    }

	protected String getSubFolderPath(String type) {
		return type.equals(CONTENT_ADD_TYPE) ? "ToAdd/" : type.equals(CONTENT_DELETE_TYPE) ? "ToDelete/" : "";
	}

	@Override
	protected String getProviderPath() {
		return getContext().getPackageName() + ".commons.tool_stat";
	}

	protected String getUriType(Uri uri) {
		Map<String, String> params = splitQuery(uri);
		// A missing or null type means TOOL_TYPE.
		String type = (params.containsKey("type") && (params.get("type") != null) ? params.get("type") : TOOL_TYPE);
		if (!(type.equals(TOOL_TYPE) || type.equals(CONTENT_ADD_TYPE) || type.equals(CONTENT_DELETE_TYPE))) {
			// In debug builds an unknown type fails at once; otherwise it is treated as a tool
			// stat.
			if (GalnetroActivity.isDebug()) throw new AssertionError("Unrecognized type sent to ToolStatProvider");
			type = TOOL_TYPE;
		}
		return type;
	}

	/**
	 * Adds one entry, mapping device_content_id to server id, when the node holds both as whole
	 * numbers. A node that lacks either, or holds it as a string or decimal, adds nothing. Only
	 * the node itself is checked, not its children.
	 */
	void findServerIDs(JSONObject node, HashMap<Integer, Integer> outIDs) throws JSONException {
		if ((node.has("id") && (node.get("id") instanceof Integer || node.get("id") instanceof Long))
				&& (node.has("device_content_id") && (node.get("device_content_id") instanceof Integer || node.get("device_content_id") instanceof Long))) {

			outIDs.put(node.getInt("device_content_id"), node.getInt("id"));
		}
	}


    //One month, in seconds
	//Debug returns 1 hour
	private static int UPLOAD_STAT_WITHOUT_SERVER_ID_DELAY() {
		// 2592000 is 30 * 86400, thirty days in seconds, compared below with the stat's created
		// time in seconds.
		return (GalnetroActivity.isDebug() ? 3600 : 2592000);
	}

	//Returns false if we couldn't fill some ids for a stat and it is too recent for us to safely discard it
	boolean fillStatServerIds(JSONObject stat, HashMap<Integer, Integer> packageIdsToFill, HashMap<Integer, Integer> groupIdsToFill) throws JSONException {
		// Writes the package's server id in place when its device_content_id is known and id is
		// absent. Example with the release delay: a stat created at 1000000000 is held back until
		// the current time passes 1002592000 seconds, and after that it goes out without the id.
		if (stat.has("package") && stat.get("package") instanceof JSONObject) {
			JSONObject packageContent = stat.getJSONObject("package");
			if (packageContent.has("device_content_id") && packageContent.get("device_content_id") instanceof Integer
					&& !packageContent.has("id")) {
				Integer device_id = (Integer) packageContent.get("device_content_id");
				if (! packageIdsToFill.containsKey(device_id)) {
                    //If stat is "too old", send it without the server id
                    if (stat.has("created") && stat.get("created") instanceof Integer) {
	                    if (!((int) stat.get("created") + UPLOAD_STAT_WITHOUT_SERVER_ID_DELAY() < System.currentTimeMillis() / 1000)) return false;
                    }
                    // No creation time: keep the stat for later
                    else return false;
                }
				else packageContent.put("id", packageIdsToFill.get(device_id));
			}
		}

		// Group ids follow the same rules as the package id. A stat held back for its package
		// returns before reaching here.
		if (stat.has("group") && stat.get("group") instanceof JSONObject) {
			JSONObject groupContent = stat.getJSONObject("group");
			if (groupContent.has("device_content_id") && groupContent.get("device_content_id") instanceof Integer
					&& !groupContent.has("id")) {
				int device_id = (int) groupContent.get("device_content_id");
				if (!groupIdsToFill.containsKey(device_id)) {
					if (stat.has("created") && stat.get("created") instanceof Integer) {
						if (!((int) stat.get("created") + UPLOAD_STAT_WITHOUT_SERVER_ID_DELAY() < System.currentTimeMillis() / 1000)) return false;
					}
					else return false;
				}
				else groupContent.put("id", groupIdsToFill.get(device_id));
			}
			// Stats nested in the group's arrays are filled the same way, and hold the stat back
			// the same way.
			Iterator<String> keys = groupContent.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (groupContent.get(key) instanceof JSONArray) {
					JSONArray array = (JSONArray) groupContent.get(key);
					for (int i = 0; i < array.length(); i++) {
						// Stops at the first held-back nested stat, leaving later entries
						// unfilled. The caller then drops the whole stat, so those entries are
						// never sent.
						if (array.get(i) instanceof JSONObject && !fillStatServerIds(array.getJSONObject(i), packageIdsToFill, groupIdsToFill))
							return false;
					}
				}
			}
		}
		// Also reached when the stat has no package or group object, or when its ids are already
		// present.
		return true;
	}

	HashMap<Integer, Integer> collectServerIDs(String filePath) {

		HashMap<Integer, Integer> toReturn = new HashMap<>();
		// Read from the app's Library folder under its own package name, not from the dataPoint
		// tree.
		String syncrowFilePath = GalnetroActivity.getSavePath(true) + "Library/" + getContext().getPackageName() + "/" + filePath;
		// A file that cannot be locked gives an empty map. If both maps end up empty, query and
		// delete pass the tool's stats through unfilled.
		if (!FileUtility.lockFile(syncrowFilePath)) {
			return toReturn;
		}
		String content = FileUtility.getLockedFileContents(syncrowFilePath);

		// Unlocked right after reading, so the lock is not held while parsing.
		FileUtility.unlockFile(syncrowFilePath);
		if (content == null || content.isEmpty()) return toReturn;
		try {
			JSONArray root = new JSONArray(content);
			for (int i = 0; i < root.length(); i++) {
				if (root.get(i) instanceof JSONObject) {
					findServerIDs(root.getJSONObject(i), toReturn);
				}
			}
		} catch (JSONException e) {
			// A malformed file keeps the ids found before the error.
			e.printStackTrace();
		}
		return toReturn;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		FileUtility.setLocalPath(getContext());
		Log.i(TAG, "Query called on " + uri.toString() + ", package is: " + getContext().getPackageName());

		safetyChecks(uri);
        int limit = getLimit(uri);
		String uriType = getUriType(uri);

		String baseDirPath = GalnetroActivity.getSavePath(true) + "Library/dataPoint/" + getFolderPath(uriType);

		String[] toolNames =(new File(baseDirPath).list());

		// An absent or empty folder gives null rather than an empty cursor.
		if (toolNames == null || toolNames.length == 0) return null;

		// Sorting tool folders, and stat files below, fixes the walk order, which delete needs so
		// that it picks the same files.
		Arrays.sort(toolNames);

		MatrixCursor toReturn = new MatrixCursor(COLUMNS);

		for (String toolName : toolNames) {

			HashMap<Integer, Integer> packageIDs = new HashMap<>();
			// Server IDs are collected only inside the app that owns the stat: sequence_stat in
			// com.galnetro.sequences, quiz_stat in com.galnetro.socialhandy. Group IDs are
			// collected only for quiz_stat.
			if (toolIdsToCollect.containsKey(toolName) && toolIdsToCollect.get(toolName).equals(getContext().getPackageName())) {
				packageIDs = collectServerIDs("syncrow-packages.json");
			}

			HashMap<Integer, Integer> groupIDs = new HashMap<>();
			if (toolGroups.containsKey(toolName) && toolGroups.get(toolName).equals(getContext().getPackageName())) {
				groupIDs = collectServerIDs("syncrow-groups.json");
			}

			String toolDirPath = baseDirPath+ toolName + "/" + getSubFolderPath(uriType);

			String[] statNames = new File(toolDirPath).list();
			if (statNames != null && statNames.length > 0) {
				Arrays.sort(statNames);
				for (String statName : statNames) {
					if (isJsonFile(new File(toolDirPath + statName))) {
						// A file locked elsewhere is skipped for this call and stays on disk.
						if (!FileUtility.lockFile(toolDirPath + statName))
                            continue;
						String content = FileUtility.getLockedFileContents(toolDirPath + statName);
						FileUtility.unlockFile(toolDirPath + statName);
						if (content != null && content.length() > 0) {
							boolean goodFile = true;
							// Stats are parsed only when some ids were collected; otherwise the
							// stored text goes out as it is.
							if (!(packageIDs.isEmpty() && groupIDs.isEmpty())) {
								try {
									JSONObject json = new JSONObject(content);
									// goodFile takes the result, and the rewritten JSON replaces
									// content only when the stat is not held back.
									if (goodFile = fillStatServerIds(json, packageIDs, groupIDs))
										content = json.toString();
								} catch (JSONException e) {
									e.printStackTrace();
									// An unparseable stat file is removed here and never returned.
									FileUtility.deleteFile(toolDirPath + statName);
									goodFile = false;
								}
							}

							if (goodFile) {
								toReturn.addRow(new Object[]{content, toolName});
								// The limit counts rows across all tools, so the walk can stop
								// part way through a folder.
								if (toReturn.getCount() >= limit) return toReturn;
							}
						}
						else {
							// Empty or unreadable files are removed and give no row.
							FileUtility.deleteFile(toolDirPath + statName);
						}
					}
				}
			}
		}
		return toReturn;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		FileUtility.setLocalPath(getContext());
		safetyChecks(uri);
        int limit = getLimit(uri);
        int numberDeleted = 0;
        int returned = 0;

		String uriType = getUriType(uri);
		String baseDirPath = GalnetroActivity.getSavePath(true) + "Library/dataPoint/" + getFolderPath(uriType);

		String[] toolNames =(new File(baseDirPath).list());

		if (toolNames == null || toolNames.length == 0) return 0;

		Arrays.sort(toolNames);

		for (String toolName : toolNames) {
			// The same server IDs as query, so that the stats it holds back stay here too.
			HashMap<Integer, Integer> packageIDs = toolIdsToCollect.containsKey(toolName) && toolIdsToCollect.get(toolName).equals(getContext().getPackageName()) ? collectServerIDs("syncrow-packages.json") : new HashMap<>();
			HashMap<Integer, Integer> groupIDs = toolGroups.containsKey(toolName) && toolGroups.get(toolName).equals(getContext().getPackageName()) ? collectServerIDs("syncrow-groups.json") : new HashMap<>();
			String toolDirPath = baseDirPath + toolName + "/" + getSubFolderPath(uriType);

			String[] statNames = new File(toolDirPath).list();
			if (statNames != null && statNames.length > 0) {
				Arrays.sort(statNames);
				// Deletes the files that query returns, in its order, the limit counting rows across
				// all tools: JSON files that can be locked and are not held back for server IDs.
				for (int i = 0; returned < limit && i < statNames.length; i++) {
					if (!isJsonFile(new File(toolDirPath + statNames[i])) || !FileUtility.lockFile(toolDirPath + statNames[i]))
						continue;
					String content = FileUtility.getLockedFileContents(toolDirPath + statNames[i]);
					boolean sent = content != null && content.length() > 0;
					try {
						// The filled JSON is used only for its verdict; the file is deleted, not
						// rewritten.
						if (sent && !(packageIDs.isEmpty() && groupIDs.isEmpty()))
							sent = fillStatServerIds(new JSONObject(content), packageIDs, groupIDs);
					} catch (JSONException e) {
						// An unparseable file is neither counted nor deleted here.
						sent = false;
					}
					if (sent) {
						// returned counts every selected file, even when the delete fails, to stay
						// in step with query's rows. The result reports only actual deletions.
						returned++;
						if (new File(toolDirPath + statNames[i]).delete()) {
							numberDeleted++;
						}
						else {
							Log.e(TAG, "Count not delete ToolStat file " + toolDirPath + statNames[i]);
						}
					}
					// The lock is released after the delete attempt on both paths.
					FileUtility.unlockFile(toolDirPath + statNames[i]);
				}
			}
		}
		return numberDeleted;
	}
}
