/*
 * Stand-in for the FenneX engine's FileUtility, which is not rebuilt here: it keeps the app's local
 * path and reads and writes whole files, each under a lock held by one thread at a time.
 */
package com.fennex.modules;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FileUtility {
    private static String localPath;
    private static final Map<String, Thread> lockHolders = new HashMap<>();

    public static void setLocalPath(Context context) {
        localPath = getLocalPath(context);
    }

    public static String getLocalPath(Context context) {
        return context.getFilesDir().getPath();
    }

    public static String getLocalPath() {
        return localPath;
    }

    public static String getPublicPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** False while another thread holds the path; a missing file can be locked. */
    public static synchronized boolean lockFile(String path) {
        Thread holder = lockHolders.get(path);
        if (holder != null && holder != Thread.currentThread()) {
            return false;
        }
        lockHolders.put(path, Thread.currentThread());
        return true;
    }

    public static synchronized void unlockFile(String path) {
        if (lockHolders.get(path) == Thread.currentThread()) {
            lockHolders.remove(path);
        }
    }

    /** Null when the file can't be read. */
    public static String getLockedFileContents(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Creates the parent folders; false when the file can't be written. */
    public static boolean writeLockedFile(String path, String content) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
