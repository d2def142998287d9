/*
 * Serves queued app-usage sessions, one JSON file each in "Library/dataPoint/usage/", as cursor
 * rows through a content provider, and deletes them on request. query reads files in sorted name
 * order up to the URI's limit and maps each one to the six COLUMNS. delete walks the same sorted
 * list and removes the first files it can lock, up to the same limit.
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

import org.json.JSONException;
import org.json.JSONObject;

public class UsageStatProvider extends GalnetroProvider {

	private static final String TAG = "UsageStatProvider";

	/**
	 * Row layout: each value is copied from the key of the same name in the session's JSON.
	 */
	static final String[] COLUMNS = {
			"unix_time",
			"duration",
			"app_package",
			"app_name",
			"is_carer",
			"resident_id",
	};

	@Override
	protected String getProviderPath() {
		return getContext().getPackageName() + ".commons.session_stat";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		FileUtility.setLocalPath(getContext());
		Log.i(TAG, "Query called on " + uri.toString());

		safetyChecks(uri);
        int limit = getLimit(uri);

		String usageDirPath = GalnetroActivity.getSavePath(true) + "Library/dataPoint/usage/";

		String[] usageNames =(new File(usageDirPath).list());

		// An absent or empty folder gives null rather than an empty cursor.
		if (usageNames == null || usageNames.length == 0) return null;

		Arrays.sort(usageNames);

		MatrixCursor toReturn = new MatrixCursor(COLUMNS);

		for (String usageName : usageNames) {

			if (isJsonFile(new File(usageDirPath + usageName))) {
				// A file locked elsewhere is skipped for this call and stays on disk.
				if (!FileUtility.lockFile(usageDirPath + usageName))
					continue;
				String content = FileUtility.getLockedFileContents(usageDirPath + usageName);
				FileUtility.unlockFile(usageDirPath + usageName);
				if (content != null && content.length() > 0) {

					try {
						JSONObject usageJson = new JSONObject(content);
						// A session without resident_id gets -2. Any other missing key throws
						// JSONException, and the file is deleted below.
						toReturn.addRow(new Object[]{
								usageJson.get("unix_time"),
								usageJson.get("duration"),
								usageJson.get("app_package"),
								usageJson.get("app_name"),
								usageJson.get("is_carer"),
								usageJson.has("resident_id") ? usageJson.get("resident_id") : -2
						});
						// Stops as soon as the row count reaches the limit.
						if (toReturn.getCount() >= limit) return toReturn;
					} catch (JSONException e) {
						// Unparseable or incomplete files are removed and give no row.
						FileUtility.deleteFile(usageDirPath + usageName);
					}
				} else {
					FileUtility.deleteFile(usageDirPath + usageName);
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

		String usageDirPath = GalnetroActivity.getSavePath(true) + "Library/dataPoint/usage/";

		String[] usageNames =(new File(usageDirPath).list());

		if (usageNames == null || usageNames.length == 0) return 0;

		Arrays.sort(usageNames);

		// Deletes the first limit files that query returns: JSON files that can be locked, in the
		// same sorted order query reads.
		for (int i = 0, returned = 0; returned < limit && i < usageNames.length; i++) {
			if (!isJsonFile(new File(usageDirPath + usageNames[i])) || !FileUtility.lockFile(usageDirPath + usageNames[i]))
				continue;
			// Counted as soon as it is locked, without reading its contents, even if the delete
			// below fails.
			returned++;
			if (new File(usageDirPath + usageNames[i]).delete()) {
				numberDeleted++;
			}
			else {
				Log.e(TAG, "Count not delete UsageStat file " + usageDirPath + usageNames[i]);
			}
			// The lock is released after the delete attempt on both paths.
			FileUtility.unlockFile(usageDirPath + usageNames[i]);
		}
		return numberDeleted;
	}
}
