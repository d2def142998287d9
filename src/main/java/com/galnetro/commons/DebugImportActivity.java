/*
 * Lets a user pick a zip archive, unpacks it into a staging folder under the app's local path,
 * checks the archive's metadata.json, and then copies the unpacked files into the app's storage.
 * onCreate shows a progress bar and opens the picker. onActivityResult checks the result and runs
 * the rest of the import on a new thread. The metadata must name this device's ID, this package
 * and one of three actions, which decide whether app storage is emptied first and whether existing
 * files are overwritten. Each failure the code checks for goes through importFailure, and a
 * successful import also removes the staging folder before reporting through DebugHelper.
 */
package com.galnetro.commons;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galnetro.commons.api.credentials.Credentials;
import com.fennex.modules.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugImportActivity extends Activity {
    private static final String TAG = "DebugImportActivity";
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult, where
     * any other code ends the import as a failure.
     */
    private static final int ZIP_PICK = 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugHelper.addProgressBar(this);

        // Create file picker window
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Asks the picker for content stored on the device, because the archive is read directly
        // from the returned Uri.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // The import only continues in onActivityResult, and until then the activity shows nothing
        // but the progress bar.
        startActivityForResult(intent, ZIP_PICK);
    }

    private String getImportPath() {
        // Staging folder for the unpacked archive. The trailing slash matters: file names such as
        // metadata.json are appended to it directly, and deleteDirectoryContents compares against
        // it with the slash included.
        return FileUtility.getLocalPath(this) + "/DebugImportUnzipped/";
    }

    /**
     * Deletes what is inside directory but keeps the directory itself, and spares the staging
     * folder when it lies inside. Nothing is deleted if it is not a directory. A failed listing
     * throws NullPointerException.
     */
    private void deleteDirectoryContents(File directory) {
        Log.i(TAG, "Starting deleting directory content of: " + directory.getPath() + ", import path is: " + getImportPath());
        if (directory.isDirectory()) {
            // Only direct children are walked here; each one except the staging folder is removed
            // in full by deleteRecursive.
            for (File itemToDelete : Objects.requireNonNull(directory.listFiles())) {
                // WARNING: this will recursively delete the whole application folder if something is wrong...
                // A File path never ends with the slash that ends the staging path.
                if (!(itemToDelete.getPath() + "/").equals(getImportPath())) deleteRecursive(itemToDelete);
            }
        }
    }

    /**
     * Works depth first, so children are removed before their parent, because File.delete only
     * removes an empty directory. The boolean result of delete is not checked, so an entry that
     * cannot be removed stays in place while the walk continues.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : Objects.requireNonNull(fileOrDirectory.listFiles())) {
                deleteRecursive(child);
            }
        }
        Log.i(TAG, "Deleting file: " + fileOrDirectory.getPath());
        fileOrDirectory.delete();
    }

    /**
     * Recursively mirrors sourceLocation onto targetLocation, creating directories as needed and
     * copying files byte by byte. When overwrite is false, an existing target file is kept. A
     * metadata.json lying directly in the staging folder is skipped, so it never reaches app
     * storage. Throws IOException when a directory cannot be created or a stream fails. A source
     * that does not exist is handled as a file, so opening its stream throws
     * FileNotFoundException.
     */
    private void copyDirectory(File sourceLocation, File targetLocation, boolean overwrite)
            throws IOException {
        if (sourceLocation.isDirectory()) {
            Log.d(TAG, "Copying directory: " + sourceLocation.getPath() + " to: " + targetLocation.getPath());
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir: " + targetLocation.getAbsolutePath());
            }

            // If the listing fails, requireNonNull turns the null result into a
            // NullPointerException.
            for (String name : Objects.requireNonNull(sourceLocation.list())) {
                copyDirectory(new File(sourceLocation, name), new File(targetLocation, name), overwrite);
            }
        } else if (sourceLocation.getPath().equals(getImportPath() + "metadata.json")) {
            // metadata directly in SourcePath: copy skipped
            return;
        } else {
            // Create parent directory if it doesn't exist yet
            File parentDir = targetLocation.getParentFile();
            // The parent folder is created here as well, so a file target can still be written
            // when its folder is missing.
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                throw new IOException("Cannot create dir: " + parentDir.getAbsolutePath());
            }

            // Skip copy if overwrite = false and targetLocation already exists
            if (!overwrite && targetLocation.exists()) {
                // Only the CopyWithoutOverwrite action reaches this branch, since it is the only
                // action that sets overwrite to false.
                Log.d(TAG, "Skipping file: " + sourceLocation.getPath() +
                        " because " + targetLocation.getPath() + " already exists");
                return;
            }

            Log.d(TAG, "Copying file: " + sourceLocation.getPath() + " to: " + targetLocation.getPath());
            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {

                // Copy the bits from in to out
                byte[] buf = new byte[1024];
                int len;
                // Copies in chunks of up to 1024 bytes. At end of file read returns -1, which ends
                // the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Common exit for every checked failure. It logs the message, removes the staging folder so
     * the next import starts empty, notifies DebugHelper and closes the activity. It can be called
     * from the import thread.
     */
    private void importFailure(String message) {
        Log.e(TAG, message);
        deleteRecursive(new File(getImportPath()));
        DebugHelper.onImportFailure(this, message);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker started in onCreate is expected to return here.
        if (requestCode != ZIP_PICK) {
            importFailure("Bad request code " + requestCode + ", not handling activity result");
            return;
        }
        // resultCode is never checked. A cancelled pick usually arrives with null data and is
        // stopped here.
        if (data == null) {
            importFailure("Zip data is null");
            return;
        }

        Log.i(TAG, "Starting zip file import...");

        final Uri zipUri = data.getData();
        if (zipUri == null) {
            importFailure("Zip result data is null");
            return;
        }

        // Unzipping, checking and copying run on a new thread, so onActivityResult returns at
        // once. Everything after this point, including importFailure, onImportSuccess and finish,
        // runs on that thread.
        new Thread(() -> {
            if (!ZipHelper.uncompressUriFull(this, zipUri, getImportPath())) {
                importFailure("Could not unzip file: " + zipUri.toString());
                return;
            }

            Log.i(TAG, "Files in: " + getImportPath() + ": ");
            // Lists the staging contents in the log only. If the listing fails, requireNonNull
            // throws NullPointerException.
            for (File f : Objects.requireNonNull((new File(getImportPath())).listFiles())) {
                Log.i(TAG, "  " + f.getName());
            }

            if (!(new File(getImportPath(), "metadata.json")).exists()) {
                importFailure("No metadata present at path: " + getImportPath() + "metadata.json");
                return;
            }
            // The metadata is read while the file is held through FileUtility's lock, and the lock
            // is released before the content is checked.
            FileUtility.lockFile(getImportPath() + "metadata.json");
            String metadataContent = FileUtility.getLockedFileContents(getImportPath() + "metadata.json");
            FileUtility.unlockFile(getImportPath() + "metadata.json");
            // A null or empty read ends the import before JSON parsing is attempted.
            if (metadataContent == null || metadataContent.isEmpty()) {
                importFailure("metadata.json present at path: " + getImportPath() + "metadata.json is empty");
                return;
            }
            JSONObject metadata;
            try {
                metadata = new JSONObject(metadataContent);
                // The checks run in this order: device is present, action is present, action is
                // one of three known values, package is present. After that, the device and
                // package values must match this device and this app.
                if (!metadata.has("device")) {
                    importFailure("Error: metadata file doesn't specify a device: " + metadataContent);
                    return;
                }
                if (!metadata.has("action")) {
                    importFailure("Error: metadata file doesn't specify an action: " + metadataContent);
                    return;
                }
                String action = metadata.getString("action");
                // Only these three names are accepted. For example, ClearThenCopy empties app
                // storage and then copies with overwrite, while CopyWithoutOverwrite keeps any
                // file that already exists.
                if (!action.equals("ClearThenCopy") &&
                        !action.equals("CopyWithOverwrite") &&
                        !action.equals("CopyWithoutOverwrite")) {
                    importFailure("Error: metadata action \"" + action + "\" is not recognized " +
                            "(available actions: ClearThenCopy, CopyWithOverwrite, CopyWithoutOverwrite): " + metadataContent);
                    return;
                }
                if (!metadata.has("package")) {
                    importFailure("Error: metadata file doesn't specify a package: " + metadataContent);
                    return;
                }

                String device = metadata.getString("device");
                String pkg = metadata.getString("package");

                // The archive must target this exact device and this exact app.
                // Credentials.getUniqueDeviceID can throw the IllegalAccessException that is
                // caught below.
                if (!device.equals(Credentials.getUniqueDeviceID(this))) {
                    importFailure("Current device: " + Credentials.getUniqueDeviceID(this) + " doesn't match target device: " + device);
                    return;
                }
                if (!pkg.equals(getPackageName())) {
                    importFailure("Current app: " + getPackageName() + " doesn't match target app: " + pkg);
                    return;
                }

                // All important files have been verified: delete content of application path if needed
                // WARNING: this will recursively delete the whole application folder if something is wrong...
                if (action.equals("ClearThenCopy")) {
                    // Removes everything inside the files directory, but keeps the directory
                    // itself and keeps the staging folder if it lies inside.
                    deleteDirectoryContents(getFilesDir());
                    if (DeviceUtility.canUsePublicStorage())
                        deleteDirectoryContents(new File(GalnetroActivity.getPublicPath()));
                }

                // Copy files from unzipped metadata path
                boolean overwrite = !action.equals("CopyWithoutOverwrite");
                // With public storage, the archive is expected to hold public/ and internal/
                // subfolders, each copied to its own root. If public/ is absent, the copy fails
                // with FileNotFoundException and the import fails. Without public storage, the
                // whole staging folder except metadata.json is copied into the files directory.
                if (DeviceUtility.canUsePublicStorage()) {
                    copyDirectory(new File(getImportPath(), "public/"), new File(GalnetroActivity.getPublicPath()), overwrite);
                    copyDirectory(new File(getImportPath(), "internal/"), getFilesDir(), overwrite);
                } else {
                    copyDirectory(new File(getImportPath()), getFilesDir(), overwrite);
                }

                // Delete original temporary unzipped file after copy finished successfully
                deleteRecursive(new File(getImportPath()));
            } catch (JSONException e) {
                // Every catch ends in importFailure, which removes the staging folder. Files
                // copied before an IOException stay where they were copied.
                e.printStackTrace();
                importFailure("Error parsing metadata file with content: " + metadataContent);
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                importFailure("Error parsing metadata file because device ID couldn't be acquired");
                return;
            } catch (IOException e) {
                e.printStackTrace();
                importFailure("Error when copying files to import");
                return;
            }
            Log.i(TAG, "Import successful!");
            // Reached only after the staging folder has been removed at the end of the try block.
            DebugHelper.onImportSuccess(this);
            finish();
        }).start();
    }
}
