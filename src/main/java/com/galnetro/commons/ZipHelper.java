/*
 * Copies the zip entries of a content Uri into a folder on disk and reports whether at least one
 * entry was extracted.
 */
package com.galnetro.commons;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {
    private static final String TAG = "ZipHelper";

    /**
     * Unzips every entry of the Uri's stream into destPath, creating its folders. False on any
     * failure, and for a stream that holds no zip entry.
     */
    public static boolean uncompressUriFull(Context context, Uri uri, String destPath) {
        // Set only once an entry has been handled, so a stream with no entries returns false;
        // ZipInputStream also reports no entries for bytes that are not a zip.
        boolean unzipped = false;
        try (InputStream stream = context.getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(stream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Entries for files can come without entries for their folders, so the parent
                    // chain is created here.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        // read gives -1 at the end of the current entry, so this copies just that
                        // entry's bytes.
                        while ((length = zip.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }
                }
                unzipped = true;
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Could not unzip " + uri + ": " + e);
            return false;
        }
        return unzipped;
    }
}
