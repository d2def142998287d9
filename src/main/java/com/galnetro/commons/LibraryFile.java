package com.galnetro.commons;

import android.content.Context;
import android.util.Log;

import com.fennex.modules.FileUtility;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The small JSON files in which the wrappers keep their values, in GalnetroActivity's shared
 * Library folder: the folder of every app of the suite on public storage devices, this app's own
 * elsewhere.
 */
public class LibraryFile {
    private static final String TAG = "LibraryFile";

    /**
     * A given Context sets FileUtility's local path first, so that the call also works where no
     * main activity has set it.
     */
    private static String getPath(Context context, String fileName) {
        if (context != null) {
            FileUtility.setLocalPath(context);
        }
        return GalnetroActivity.getSavePath(true) + "Library/" + fileName;
    }

    /** Empty when the file is missing, held by another thread or not JSON. */
    public static JSONObject read(Context context, String fileName) {
        String path = getPath(context, fileName);
        if (!FileUtility.lockFile(path)) {
            return new JSONObject();
        }
        JSONObject json = readLocked(path);
        FileUtility.unlockFile(path);
        return json;
    }

    private static JSONObject readLocked(String path) {
        String content = FileUtility.getLockedFileContents(path);
        try {
            return new JSONObject(content == null || content.isEmpty() ? "{}" : content);
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable file " + path);
            return new JSONObject();
        }
    }

    /** Puts the values beside those that the file holds (a null value removes its key). */
    public static boolean write(Context context, String fileName, Map<String, ?> values) {
        String path = getPath(context, fileName);
        if (!FileUtility.lockFile(path)) {
            return false;
        }
        JSONObject json = readLocked(path);
        boolean written = false;
        try {
            for (Map.Entry<String, ?> value : values.entrySet()) {
                json.put(value.getKey(), value.getValue());
            }
            written = FileUtility.writeLockedFile(path, json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Could not write " + path);
        }
        FileUtility.unlockFile(path);
        return written;
    }
}
