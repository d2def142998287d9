package com.galnetro.commons;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * What DebugImportActivity shows the tester: a progress bar while it works, then a Toast.
 */
public class DebugHelper {

    public static void addProgressBar(Activity activity) {
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        activity.setContentView(progressBar);
    }

    /** May be called from a worker thread. */
    public static void onImportSuccess(Activity activity) {
        activity.runOnUiThread(() -> Toast.makeText(activity, "Import successful", Toast.LENGTH_LONG).show());
    }

    /** May be called from a worker thread. */
    public static void onImportFailure(Activity activity, String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, "Import failed: " + message, Toast.LENGTH_LONG).show());
    }
}
