/*
 * Serves stored exercise statistics, one JSON file each, as rows of a cursor, and removes them on
 * request. Both query and delete list the same directory under the save path and sort the file
 * names, so they walk the files in the same order, up to the limit taken from the URI. Files are
 * locked while they are read or deleted. Files that are not JSON or cannot be locked are skipped
 * and left in place.
 */
package com.galnetro.commons.dataSharing;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStatProvider extends GalnetroProvider {
    private static final String TAG = "AppStatProvider";
    /**
     * Column order must match the order of values in the addRow call in query.
     */
    static final String[] COLUMNS = new String[]{"unix_time", "duration", "app_package", "is_carer", "success_rate", "level", "exercise_id", "resident_id"};

    /**
     * Authority suffix built from the host app's package: a package p gives p.commons.app_stat.
     */
    protected String getProviderPath() {
        Context ctx = Objects.requireNonNull(this.getContext());
        return ctx.getPackageName() + ".commons.app_stat";
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context ctx = Objects.requireNonNull(this.getContext());
        FileUtility.setLocalPath(ctx);
        Log.i(TAG, "Query called on " + uri.toString());
        this.safetyChecks(uri);
        int max = this.getLimit(uri);
        String dirPath = GalnetroActivity.getSavePath(true) + "Library/dataPoint/exercise/";
        String[] fileNames = (new File(dirPath)).list();
        if (fileNames != null && fileNames.length != 0) {
            // Sorting gives rows in file-name order and matches the order delete uses.
            Arrays.sort(fileNames);
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (String fileName : fileNames) {
                File file = new File(dirPath + fileName);
                if (isJsonFile(file) && FileUtility.lockFile(dirPath + fileName)) {
                    String jsonContent = FileUtility.getLockedFileContents(dirPath + fileName);
                    // The file is unlocked right after reading and before parsing, so a parse
                    // failure below cannot leave it locked.
                    FileUtility.unlockFile(dirPath + fileName);
                    if (jsonContent != null && jsonContent.length() > 0) {
                        try {
                            JSONObject appStat = new JSONObject(jsonContent);
                            // get throws JSONException when a key is missing, so a file lacking
                            // any of the seven required keys is deleted by the catch below. A
                            // missing resident_id alone is filled with -2.
                            cursor.addRow(new Object[]{appStat.get("unix_time"), appStat.get("duration"), appStat.get("app_package"), appStat.get("is_carer"), appStat.get("success_rate"), appStat.get("level"), appStat.get("exercise_id"), appStat.has("resident_id") ? appStat.get("resident_id") : -2});
                            // The limit is checked after each added row: with a limit of 5, the
                            // method returns after the fifth readable file and leaves later files
                            // unread.
                            if (cursor.getCount() >= max) {
                                return cursor;
                            }
                        } catch (JSONException e) {
                            // Unreadable stat files are discarded
                            FileUtility.deleteFile(dirPath + fileName);
                        }
                    } else {
                        // Null or empty content also deletes the file.
                        FileUtility.deleteFile(dirPath + fileName);
                    }
                }
            }

            return cursor;
        } else {
            // A missing or empty directory gives null. A directory whose files are all skipped or
            // discarded gives an empty cursor instead.
            return null;
        }
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Context ctx = Objects.requireNonNull(this.getContext());
        FileUtility.setLocalPath(ctx);
        this.safetyChecks(uri);
        int max = this.getLimit(uri);
        String dirPath = GalnetroActivity.getSavePath(true) + "Library/dataPoint/exercise/";
        String[] fileNames = (new File(dirPath)).list();
        if (fileNames != null && fileNames.length != 0) {
            Arrays.sort(fileNames);
            int totalDeleted = 0;

            // Removes the first max files that query returns: JSON files that can be locked, in
            // sorted order. Only deletions that succeed are counted.
            for(int i = 0, returned = 0; returned < max && i < fileNames.length; ++i) {
                File file = new File(dirPath + fileNames[i]);
                // Same filter as query, and a skipped file does not count toward max.
                if (!isJsonFile(file) || !FileUtility.lockFile(dirPath + fileNames[i])) continue;
                ++returned;
                if (file.delete()) {
                    ++totalDeleted;
                } else {
                    Log.e(TAG, "Count not delete AppStat file " + dirPath + fileNames[i]);
                }
                // The lock is released even after a failed delete.
                FileUtility.unlockFile(dirPath + fileNames[i]);
            }

            return totalDeleted;
        } else {
            return 0;
        }
    }
}
