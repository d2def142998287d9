/*
 * Runs DebugImportActivity under Robolectric the way a tester would. The activity shows a progress
 * bar and asks for a file, and the test answers with a zip served by the shadow content resolver.
 * It then waits for the activity to finish and reads the last Toast. The first test checks how
 * each copy action treats existing files; the second checks that an archive with wrong or missing
 * metadata, or one that is not a zip, changes nothing.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.fennex.modules.FileUtility;
import com.galnetro.commons.api.credentials.Credentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugImportActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Takes names and contents in pairs; for example zip("a.txt", "x", "b/c.json", "{}") builds
     * two entries.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Fills the three fields that the import checks against this device, this package and the
     * known actions.
     */
    private String metadata(String device, String pkg, String action) {
        return "{\"device\":\"" + device + "\", \"package\":\"" + pkg + "\", \"action\":\"" + action + "\"}";
    }

    /**
     * Null for a missing file, which the asserts use to tell that a file was removed or never
     * copied.
     */
    private String read(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Picks the archive in the screen, lets the import run, and gives what the user was told. */
    private String importArchive(byte[] archive) throws Exception {
        Activity activity = Robolectric.buildActivity(DebugImportActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ProgressBar);
        // The activity starts a GET_CONTENT request for a result as soon as it is set up.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Uri uri = Uri.parse("content://picker/archive.zip");
        // Makes openInputStream on the picked Uri return the archive's bytes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(archive));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        // The import runs off the main thread, so this polls for up to 500 × 10 ms, 5 seconds in
        // all, until the activity finishes.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) Thread.sleep(10);
        // Runs the Toast that runOnUiThread posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The temporary unzip folder must be gone after a success and after a failure alike.
        assertFalse(new File(app.getFilesDir(), "DebugImportUnzipped").exists());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void importCopiesTheFilesAsTheActionSays() throws Exception {
        for (String action : new String[]{"ClearThenCopy", "CopyWithOverwrite", "CopyWithoutOverwrite"}) {
            // Both files are reset each round, so every action starts from the same state.
            FileUtility.writeLockedFile(app.getFilesDir() + "/old.txt", "old");
            FileUtility.writeLockedFile(app.getFilesDir() + "/saves/slot.txt", "before");
            String toast = importArchive(zip("metadata.json", metadata(Credentials.getUniqueDeviceID(app), "com.galnetro.commons", action),
                    "saves/slot.txt", "imported", "levels/1/level.json", "{}"));

            assertEquals("Import successful", toast);
            assertEquals("{}", read("levels/1/level.json"));
            // Only CopyWithoutOverwrite keeps a file that already exists; ClearThenCopy also
            // removes old.txt, which the archive does not hold.
            assertEquals(action.equals("CopyWithoutOverwrite") ? "before" : "imported", read("saves/slot.txt"));
            assertEquals(action.equals("ClearThenCopy") ? null : "old", read("old.txt"));
            // metadata.json steers the import but is not copied itself.
            assertEquals(null, read("metadata.json"));
        }
    }

    @Test
    public void metadataThatDoesNotMatchChangesNothing() throws Exception {
        String device = Credentials.getUniqueDeviceID(app);
        // Each row pairs the metadata with a fragment of the expected Toast. The metadata is null
        // for an archive without metadata.json, and an empty string for bytes that are not a zip.
        String[][] archivesAndReasons = {
                {metadata("another-device", "com.galnetro.commons", "ClearThenCopy"), "doesn't match target device"},
                {metadata(device, "com.galnetro.voice", "ClearThenCopy"), "doesn't match target app"},
                {metadata(device, "com.galnetro.commons", "Merge"), "is not recognized"},
                {null, "No metadata present"},
                {"", "Could not unzip file"},
        };
        FileUtility.writeLockedFile(app.getFilesDir() + "/old.txt", "old");
        for (String[] archiveAndReason : archivesAndReasons) {
            byte[] archive = archiveAndReason[0] == null ? zip("new.txt", "new")
                    : archiveAndReason[0].isEmpty() ? "not a zip".getBytes(StandardCharsets.UTF_8)
                    : zip("metadata.json", archiveAndReason[0], "new.txt", "new");
            String toast = importArchive(archive);

            assertTrue(toast, toast.contains(archiveAndReason[1]));
            assertEquals("old", read("old.txt"));
            assertEquals(null, read("new.txt"));
        }
    }
}
