/*
 * Detects jumps in the wall clock and shifts stored stats timestamps by the size of the jump. It
 * compares how far System.currentTimeMillis and SystemClock.elapsedRealtime have each moved since
 * a saved pair of readings, kept in seconds in a JSON file. overrideCurrentTime writes a fresh
 * pair. checkSignificantTimeChange reads the pair, compares it with the current readings, rewrites
 * it, and when the gap exceeds one hour calls fixStatsTimestamp on the usage folder, the exercise
 * folder and each tool folder. The pair file and every stats file are read and written between
 * FileUtility lockFile and unlockFile calls.
 */
package com.galnetro.commons;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.galnetro.commons.dataSharing.GalnetroProvider;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignificantTimeChangeHandler {

    private static final String TAG = "SignificantTimeChange";

    private static final String ELAPSED_TIME_FILE = "LastKnownElapsedTime.json";
    private static final String TIMESTAMP_SEC = "TimestampSec";
    private static final String ELAPSED_TIME_SEC = "ElapsedTimeSec";
    /**
     * 3600 seconds. All deltas in this class are whole seconds.
     */
    private static final long SIGNIFICANT_TIME_CHANGE_THRESHOLD = 60 * 60; // 1h in second

    /**
     * Below Android 10 this is a shared public folder; otherwise it is the app-local Library
     * folder. Both paths end with a slash, so file and folder names are appended directly.
     */
    private static String getGalnetroFolderPath(Context context) {
        if (DeviceUtility.shouldUsePublicStorage()) {
            return FileUtility.getPublicPath() + "/Android/data/Galnetro/SharedLibrary/";
        } else {
            return FileUtility.getLocalPath(context) + "/Library/";
        }
    }

    // Time used in SignificantTimeChangeHandler:
    // System.currentTimeMillis: returns the current time in milliseconds since January 1, 1970
    // (midnight UTC). It can be changed by NTP, GPS changes, manually by the user.
    // SystemClock.elapsedRealtime(): returns the milliseconds since boot, including the time the
    // phone was asleep. It's not influenced by timezones, NTP, GPS, manual user changes, etc.
    //
    // The SignificantTimeChangeHandler will compare those two time to detect significant changes
    // in system time. This is used to fix dates stats of significant timestamp changes.
    //
    // Those timestamps will only be used by SignificantTimeChangeHandler and stored in a separated
    // file to ensure they do not leak elsewhere.

    public static void overrideCurrentTime(Context context) {
        String filePath = getGalnetroFolderPath(context) + ELAPSED_TIME_FILE;
        // unlockFile is still called after a failed lock, and then the method returns.
        if (!FileUtility.lockFile(filePath)) {
            Log.e(TAG, "Couldn't lock file " + filePath + ", not possible to overrideCurrentTime");
            FileUtility.unlockFile(filePath);
            return;
        }

        // A new object is built each time, so the written file holds only these two keys.
        JSONObject jsonObject = new JSONObject();
        try {
            // Integer division gives whole seconds; for example, 5,432,999 ms since boot is stored
            // as 5432.
            jsonObject.put(ELAPSED_TIME_SEC, SystemClock.elapsedRealtime() / 1000);
            jsonObject.put(TIMESTAMP_SEC, System.currentTimeMillis() / 1000);

            FileUtility.writeLockedFile(filePath, jsonObject.toString());
            Log.i(TAG, "Overwrote time since boot to: " + jsonObject.getLong(ELAPSED_TIME_SEC) +
                    "s, current timestamp: " + jsonObject.getLong(TIMESTAMP_SEC));
            FileUtility.unlockFile(filePath);
        } catch (JSONException e) {
            Log.e(TAG, "Exception during overrideCurrentTime:");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no main activity is registered; otherwise the main activity serves as the
     * context.
     */
    public static void checkSignificantTimeChange() {
        if (NativeUtility.getMainActivity() != null) {
            checkSignificantTimeChange(NativeUtility.getMainActivity());
        }
    }

    public static void checkSignificantTimeChange(Context context) {
        String filePath = getGalnetroFolderPath(context) + ELAPSED_TIME_FILE;
        if (!FileUtility.lockFile(filePath)) {
            Log.e(TAG, "Couldn't lock file " + filePath + ", not possible to checkSignificantTimeChange");
            FileUtility.unlockFile(filePath);
            return;
        }
        String fileContent = FileUtility.getLockedFileContents(filePath);
        // With a missing or empty file this method writes nothing, so overrideCurrentTime must
        // have stored a pair before any check can run.
        if (fileContent == null || fileContent.isEmpty()) {
            FileUtility.unlockFile(filePath);
            Log.e(TAG, "File is empty: " + filePath + ", not possible to checkSignificantTimeChange");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(fileContent);
            // Both keys must hold integral JSON numbers. Otherwise the file is left unchanged and
            // only unlocked.
            if (jsonObject.has(ELAPSED_TIME_SEC) && (jsonObject.get(ELAPSED_TIME_SEC) instanceof Integer || jsonObject.get(ELAPSED_TIME_SEC) instanceof Long)) {
                if (jsonObject.has(TIMESTAMP_SEC) && (jsonObject.get(TIMESTAMP_SEC) instanceof Integer || jsonObject.get(TIMESTAMP_SEC) instanceof Long)) {
                    long previousSavedTimeSec = jsonObject.getLong(ELAPSED_TIME_SEC);
                    long previousSavedTimestamp = jsonObject.getLong(TIMESTAMP_SEC);

                    long currentTimeSec = SystemClock.elapsedRealtime() / 1000;
                    long currentTimestamp = System.currentTimeMillis() / 1000;

                    // elapsedRealtime starts again from zero at boot, so a saved value above the
                    // current one means the device rebooted after the save. In that case no shift
                    // is made, but the new pair is still saved below.
                    if (previousSavedTimeSec > currentTimeSec) {
                        Log.w(TAG, "Error during time checking: previous elapsed time is greater than current time. " +
                                "This is only possible if the device was restarted and the app didn't get boot time yet.");
                    } else {
                        long deltaBootSec = currentTimeSec - previousSavedTimeSec;
                        long deltaTimestamp = currentTimestamp - previousSavedTimestamp;
                        // Example: the saved pair is boot 1000 and stamp 50,000, and now it is
                        // boot 1600 and stamp 54,200. deltaBoot is 600 and deltaTimestamp is 4200,
                        // giving a difference of 3600, which is not above the threshold. A
                        // difference of 3601 would move stats forward by 3601 s, and a negative
                        // difference moves them back.
                        long deltaDifference = deltaTimestamp - deltaBootSec;
                        if (Math.abs(deltaDifference) > SIGNIFICANT_TIME_CHANGE_THRESHOLD) {
                            Log.i(TAG, "Significant time change of " + deltaDifference + "s detected! " +
                                    " Time-shifting stats created date. (timestamp delta: " + deltaTimestamp +
                                    "s, time since boot delta: " + deltaBootSec + "s)");

                            // Only the files directly inside the usage and exercise folders are
                            // shifted. Under tool, each subfolder is handled one level deep.
                            fixStatsTimestamp(getGalnetroFolderPath(context) + "dataPoint/usage/", deltaDifference);
                            fixStatsTimestamp(getGalnetroFolderPath(context) + "dataPoint/exercise/", deltaDifference);
                            String toolPath = getGalnetroFolderPath(context) + "dataPoint/tool/";
                            String[] toolFolders = new File(toolPath).list();
                            if (toolFolders != null && toolFolders.length > 0) {
                                for (String toolFolder : toolFolders) {
                                    fixStatsTimestamp(toolPath + toolFolder + "/", deltaDifference);
                                }
                            }
                        } else {
                            Log.i(TAG, "No significant time change detected: only " + deltaDifference + "s " +
                                    "(timestamp delta: " + deltaTimestamp + "s, time since boot delta: " + deltaBootSec + "s)");
                        }
                    }

                    // The current pair is saved whether or not a shift was made, so the next check
                    // measures from now and the same jump is not applied twice.
                    jsonObject.put(ELAPSED_TIME_SEC, currentTimeSec);
                    jsonObject.put(TIMESTAMP_SEC, currentTimestamp);

                    FileUtility.writeLockedFile(filePath, jsonObject.toString());
                    Log.i(TAG, "Updated time since boot to: " + jsonObject.getLong(ELAPSED_TIME_SEC) +
                            "s (previous: " + previousSavedTimeSec + "s), current timestamp: " +
                            jsonObject.getLong(TIMESTAMP_SEC) + " (previous: " + previousSavedTimestamp + ")");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception during checkSignificantTimeChange:");
            e.printStackTrace();
        }
        // Runs on every path after a successful lock, including a JSON parsing error.
        FileUtility.unlockFile(filePath);
    }

    /**
     * Adds deltaTime seconds to the unix_time and created fields of each JSON file directly inside
     * the folder, in name order. A file that cannot be locked is skipped, and a file that fails
     * JSON parsing is deleted. String values stay strings and integer values stay numbers; values
     * of other types are left as they are.
     */
    private static void fixStatsTimestamp(String statsFolderPath, long deltaTime) {
        String[] statsList = (new File(statsFolderPath)).list();
        if (statsList == null || statsList.length == 0) {
            return;
        }
        // File.list gives no guaranteed order, so the names are sorted to make the processing
        // order fixed.
        Arrays.sort(statsList);
        for (String filename : statsList) {
            File file = new File(statsFolderPath + filename);
            if (!GalnetroProvider.isJsonFile(file)) continue;
            if (!FileUtility.lockFile(statsFolderPath + filename)) {
                continue;
            }

            String fileContent = FileUtility.getLockedFileContents(statsFolderPath + filename);
            if (fileContent != null && fileContent.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(fileContent);
                    String[] timestampLabels = {"unix_time", "created"};
                    for (String timestampLabel : timestampLabels) {
                        if (jsonObject.has(timestampLabel)) {
                            if (jsonObject.get(timestampLabel) instanceof String) {
                                // Example: "5000" with a deltaTime of -3600 is written back as the
                                // string "1400".
                                long unixTime = Long.parseLong(jsonObject.getString(timestampLabel));
                                jsonObject.put(timestampLabel, String.valueOf(unixTime + deltaTime));
                            } else if (jsonObject.get(timestampLabel) instanceof Integer || jsonObject.get(timestampLabel) instanceof Long) {
                                long unixTime = jsonObject.getLong(timestampLabel);
                                jsonObject.put(timestampLabel, unixTime + deltaTime);
                            }
                        }
                    }
                    // The file is rewritten even when neither label was present.
                    FileUtility.writeLockedFile(statsFolderPath + filename, jsonObject.toString());
                } catch (JSONException e) {
                    // File can't be parsed, it's corrupted: delete it
                    FileUtility.deleteFile(statsFolderPath + filename);
                }
            }
            // Also reached for an empty file, which is unlocked without being changed.
            FileUtility.unlockFile(statsFolderPath + filename);
        }
    }
}
