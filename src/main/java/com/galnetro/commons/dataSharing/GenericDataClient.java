/*
 * Shares account and settings values between apps of a suite through a content provider at the
 * authority "<package>.commons.data" in one chosen master app. pullAll queries the master, checks
 * that both sides use protocol version 3, and applies the returned columns through
 * handleModifications. Each push method packs its values into ContentValues and sends them with
 * pushData as a provider update. Two static flags are shared by all calls: isPulling drops pushes
 * and nested pulls while a pull runs, and preventPushes stops most pushes after a version mismatch
 * until the next pull.
 */
package com.galnetro.commons.dataSharing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.DeviceUtility;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.ResidentInfoWrapper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.api.credentials.IDInformation;
import com.fennex.modules.NativeUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class GenericDataClient {
    /**
     * Suite packages that may act as master when neither the lock package nor the purchasing
     * package is installed; they are also the targets of updateNonMasterProviders.
     */
    private static final String[] distributedApps = new String[]{"com.galnetro.voice", "com.galnetro.timein", "com.galnetro.socialhandy", "com.galnetro.sequences", "com.galnetro.puzzle", "com.galnetro.logiral", "com.galnetro.ifeel", "com.galnetro.categories", "com.galnetro.autimo", "com.galnetro.agenda"};
    private static final String TAG = "GenericDataClient";
    /**
     * Set for the duration of pullAllFrom. pullAll and every public push return early while it is
     * true.
     */
    private static boolean isPulling = false;
    /**
     * Set when the provider's version differs from 3 and cleared at the start of each pull. It
     * blocks every public push except pushReinforcer.
     */
    private static boolean preventPushes = false;

    public GenericDataClient() {
    }

    /**
     * Pulls only from the master, and only when no pull is running and shouldCallProvider allows
     * it.
     */
    public static void pullAll(final Context ctx) {
        if (!isPulling && shouldCallProvider(ctx)) {
            String masterPackage = getMasterPackage(ctx);
            pullAllFrom(ctx, masterPackage);
        }
    }

    public static void pushDeviceID(Context ctx, String deviceID, Long timestamp) {
        if (!isPulling && !preventPushes && shouldCallProvider(ctx)) {
            String masterPackage = getMasterPackage(ctx);
            ContentValues cv = new ContentValues();
            cv.put("deviceID", deviceID);
            cv.put("deviceID_timestamp", timestamp.toString());
            pushData(ctx, masterPackage, cv);
        }
    }

    public static void pushRefreshToken(Context ctx, String refreshToken, Long timestamp) {
        if (!isPulling && !preventPushes && shouldCallProvider(ctx)) {
            String masterPackage = getMasterPackage(ctx);
            ContentValues cv = new ContentValues();
            cv.put("refreshToken", refreshToken);
            cv.put("refreshToken_timestamp", timestamp.toString());
            cv.put("association_type", Credentials.getAssociationType(ctx));
            pushData(ctx, masterPackage, cv);
        }
    }

    public static void pushCarerInfos(Context ctx, CarerWrapper.CarerInfos carerInfos) {
        if (!isPulling && !preventPushes && shouldCallProvider(ctx)) {
            String masterPackage = getMasterPackage(ctx);
            ContentValues cv = new ContentValues();
            cv.put("isCarer", String.valueOf(carerInfos.isCarer));
            cv.put("selectedCarer", String.valueOf(carerInfos.carerId));
            cv.put("rememberedCarer", String.valueOf(carerInfos.rememberedCarerId));
            cv.put("rememberedCarer_timestamp", carerInfos.timestamp.toString());
            pushData(ctx, masterPackage, cv);
        }
    }

    public static void pushStorePurchase(Context ctx, String purchasingPackage) {
        if (!isPulling && !preventPushes && shouldCallProvider(ctx)) {
            String masterPackage = getMasterPackage(ctx);
            ContentValues cv = new ContentValues();
            cv.put("purchasingPackage", purchasingPackage);
            pushData(ctx, masterPackage, cv);
        }
    }

    /**
     * Unlike the other pushes, this one ignores preventPushes, so reinforcer data still goes out
     * after a version mismatch.
     */
    public static void pushReinforcer(Context ctx, String data, boolean shouldSync, long timestamp) {
        if (!isPulling && shouldCallProvider(ctx)) {
            String masterPackage = getMasterPackage(ctx);
            ContentValues cv = new ContentValues();
            cv.put("ShouldSyncReinforcer", String.valueOf(shouldSync));
            cv.put("Reinforcer", data);
            cv.put("ReinforcerTimestamp", String.valueOf(timestamp));
            pushData(ctx, masterPackage, cv);
        }
    }

    public static void pushResidentId(Context ctx, int residentId) {
        if (!isPulling && !preventPushes && shouldCallProvider(ctx)) {
            String masterPackage = getMasterPackage(ctx);
            ContentValues cv = new ContentValues();
            cv.put("ResidentID", String.valueOf(residentId));
            pushData(ctx, masterPackage, cv);
        }
    }

    /**
     * Sends the full local state in one update: 14 keys plus the version key that pushData adds. A
     * provider reporting fewer than 15 updated values therefore logs an error. Unlike the public
     * pushes, it checks neither flag.
     */
    private static void pushAll(Context ctx, String targetPackage) {
        IDInformation deviceID = null;

        try {
            deviceID = Credentials.getUniqueDeviceIDInfos(ctx);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // An IllegalAccessException above leaves deviceID null, so it also ends in this
        // AssertionError.
        if (deviceID == null) {
            throw new AssertionError("GenericDataClient: null deviceID returned by Credentials::loadUniqueID");
        } else {
            CarerWrapper.CarerInfos carerInfos = CarerWrapper.getCarerInfos(ctx);
            ContentValues cv = new ContentValues();
            cv.put("deviceID", deviceID.id);
            cv.put("deviceID_timestamp", deviceID.createdDate.toString());
            cv.put("refreshToken", Credentials.getRefreshToken(ctx));
            cv.put("refreshToken_timestamp", String.valueOf(Credentials.getRefreshTokenTimestamp(ctx)));
            cv.put("association_type", Credentials.getAssociationType(ctx));
            cv.put("isCarer", String.valueOf(carerInfos.isCarer));
            cv.put("selectedCarer", String.valueOf(carerInfos.carerId));
            cv.put("rememberedCarer", String.valueOf(carerInfos.rememberedCarerId));
            cv.put("rememberedCarer_timestamp", carerInfos.timestamp.toString());
            cv.put("purchasingPackage", StorePurchase.getPurchasingPackage());
            cv.put("ShouldSyncReinforcer", String.valueOf(ReinforcerHelper.shouldSync()));
            cv.put("Reinforcer", ReinforcerHelper.getData());
            cv.put("ReinforcerTimestamp", String.valueOf(ReinforcerHelper.getTimestamp()));
            cv.put("ResidentID", String.valueOf(ResidentInfoWrapper.getResidentID(ctx)));
            pushData(ctx, targetPackage, cv);
        }
    }

    /**
     * Returns false when public storage is used, no main activity exists, this app is itself the
     * master, or the master is not installed.
     */
    private static boolean shouldCallProvider(Context ctx) {
        return !DeviceUtility.shouldUsePublicStorage() && NativeUtility.getMainActivity() != null && !getMasterPackage(ctx).equals(NativeUtility.getPackageIdentifier()) && NativeUtility.isPackageInstalled(ctx, getMasterPackage(ctx));
    }

    /**
     * Chooses the master in priority order: the lock package if installed, then the recorded
     * purchasing package if installed, then the suite app installed first.
     */
    static String getMasterPackage(Context ctx) {
        if (NativeUtility.isPackageInstalled(ctx, "com.galnetro.autitablock")) {
            return "com.galnetro.autitablock";
        } else {
            String purchasingPackage = StorePurchase.getPurchasingPackage();
            if (purchasingPackage != null && NativeUtility.isPackageInstalled(ctx, purchasingPackage)) {
                return purchasingPackage;
            } else {
                // Fall back to the earliest installed app of the suite
                PackageManager manager = ctx.getPackageManager();
                String master = "";
                long firstInstall = Long.MAX_VALUE;

                // Example: voice installed at time 100 and puzzle at time 50 gives puzzle.
                // Uninstalled apps throw NameNotFoundException and are skipped. The current app
                // can win this comparison too.
                for (String appPackage : distributedApps) {
                    try {
                        long installDate = manager.getPackageInfo(appPackage, 0).firstInstallTime;
                        if (installDate < firstInstall) {
                            master = appPackage;
                            firstInstall = installDate;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }

                if (!master.isEmpty()) {
                    return master;
                } else if (GalnetroActivity.isDebug(ctx)) {
                    throw new AssertionError("No master package found in GenericDataClient");
                } else {
                    return ctx.getPackageName();
                }
            }
        }
    }

    /**
     * Reads the first row of the source provider into a map, checks the protocol version, then
     * applies the values through handleModifications. preventPushes is reset here, so a later
     * successful pull re-enables pushes.
     */
    private static void pullAllFrom(Context ctx, String fromPackage) {
        isPulling = true;
        preventPushes = false;

        try {
            Uri uri = Uri.parse("content://" + fromPackage + ".commons.data/");
            Map<String, String> modifications = new HashMap<>();

            try {
                Cursor cursor = ctx.getContentResolver().query(uri, DataColumns.SUPPORTED_COLUMNS.toArray(new String[0]), null, null, null);

                try {
                    // Only the first row is read. Each column becomes one map entry keyed by its
                    // column name, and the refresh token is masked in the log.
                    if (cursor != null && cursor.moveToFirst()) {
                        for(int i = 0; i < cursor.getColumnCount(); ++i) {
                            String loggedValue = "refreshToken".equals(cursor.getColumnName(i)) ? "<hidden>" : cursor.getString(i);
                            Log.w(TAG, "Received " + cursor.getColumnName(i) + ": " + loggedValue);
                            modifications.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                    } else {
                        isPulling = false;
                    }
                } catch (Throwable t) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable suppressed) {
                            t.addSuppressed(suppressed);
                        }
                    }

                    throw t;
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (IllegalStateException e) {
                // The provider reports missing storage permission with this message. The source
                // app is then opened through its scheme URI and the pull ends without applying
                // anything.
                if (Objects.equals(e.getMessage(), "Need Storage permission")) {
                    ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(fromPackage + "://")));
                    isPulling = false;
                    return;
                }

                Log.e(TAG, "Could not get result from " + fromPackage + ", error: " + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "Could not get result from " + fromPackage + ", error: " + e.toString());
            }

            if (modifications.isEmpty()) {
                isPulling = false;
            } else {
                // Without a version key, the values are applied unchecked. A non-numeric version
                // throws NumberFormatException, which the outer catch logs.
                if (modifications.containsKey("version")) {
                    int version = Integer.parseInt(modifications.get("version"));
                    // An older provider blocks pushes only when it is the master. The outdated
                    // notice goes to native code on the GL thread after 100 ms.
                    if (3 > version && getMasterPackage(ctx).equals(fromPackage)) {
                        isPulling = false;
                        preventPushes = true;
                        Log.e(TAG, "Invalid version, client version: 3, provider version: " + version);
                        (new Handler(Looper.getMainLooper())).postDelayed(() -> NativeUtility.getMainActivity().runOnGLThread(() -> notifyProviderOutdated(fromPackage, NativeUtility.getApplicationName(fromPackage))), 100L);
                        return;
                    }

                    // A newer provider means this client is outdated, whatever the source package.
                    if (3 < version) {
                        isPulling = false;
                        preventPushes = true;
                        Log.e(TAG, "Invalid version, client version: 3, provider version: " + version);
                        (new Handler(Looper.getMainLooper())).postDelayed(() -> NativeUtility.getMainActivity().runOnGLThread(GenericDataClient::notifyClientOutdated), 100L);
                        return;
                    }
                }

                handleModifications(ctx, modifications);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during update: " + e.toString());
        }

        // Reached after normal completion or any Exception. Each early return above clears the
        // flag itself.
        isPulling = false;
    }

    private static native void notifyProviderOutdated(String packageName, String applicationName);

    private static native void notifyClientOutdated();

    /**
     * After a 1 ms post to the main looper, pulls from the master, then pushes the full local
     * state to every other installed suite app, skipping the master and this app.
     */
    private static void updateNonMasterProviders() {
        Context ctx = NativeUtility.getMainActivity();
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            Log.i(TAG, "Starting updateNonMasterProviders...");
            pullAll(ctx);
            Log.i(TAG, "updateNonMasterProviders: updated from master");
            String masterPackage = getMasterPackage(ctx);
            Map<String, Long> installDates = new HashMap<>();
            PackageManager manager = ctx.getPackageManager();

            for (String app : distributedApps) {
                if (!app.equals(masterPackage) && !app.equals(ctx.getPackageName())) {
                    try {
                        installDates.put(app, manager.getPackageInfo(app, 0).firstInstallTime);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }

            // Push to the remaining apps, oldest install first
            String[] appsToUpdate = installDates.keySet().toArray(new String[0]);
            // Sorts by first install time, oldest first. Every key has a date, since only packages
            // that were found were added.
            Arrays.sort(appsToUpdate, (x, y) -> {
                return installDates.get(x).compareTo(installDates.get(y));
            });

            for (String app : appsToUpdate) {
                Log.i(TAG, "Updating non-master app " + app);
                pushAll(ctx, app);
            }

        }, 1L);
    }

    /**
     * Applies each group of keys only when all of its keys are present. The result adds each
     * applied group's key count: device ID 2, carer 4, refresh token 3, purchasing package 1,
     * reinforcer 3, licence 2, resident ID 1. For example, a map holding deviceID,
     * deviceID_timestamp and ResidentID returns 3.
     */
    public static int handleModifications(Context ctx, Map<String, String> modifications) {
        int result = 0;
        if (modifications.containsKey("deviceID") && modifications.containsKey("deviceID_timestamp")) {
            Credentials.updateWithExternalIDInfos(modifications.get("deviceID"), Long.valueOf(modifications.get("deviceID_timestamp")));
            result += 2;
        }

        // A partial carer group, such as isCarer without selectedCarer, is skipped entirely. A
        // non-numeric ID throws NumberFormatException before setCarerInfos runs, and the groups
        // after it are not applied.
        if (modifications.containsKey("isCarer") && modifications.containsKey("rememberedCarer_timestamp") && modifications.containsKey("rememberedCarer") && modifications.containsKey("selectedCarer")) {
            CarerWrapper.CarerInfos carerInfos = new CarerWrapper.CarerInfos();
            carerInfos.isCarer = Boolean.parseBoolean(modifications.get("isCarer"));
            carerInfos.carerId = Integer.parseInt(modifications.get("selectedCarer"));
            carerInfos.rememberedCarerId = Integer.parseInt(modifications.get("rememberedCarer"));
            carerInfos.timestamp = Long.valueOf(modifications.get("rememberedCarer_timestamp"));
            CarerWrapper.setCarerInfos(ctx, carerInfos);
            result += 4;
        }

        if (modifications.containsKey("refreshToken") && modifications.containsKey("refreshToken_timestamp") && modifications.containsKey("association_type")) {
            String refreshToken = modifications.get("refreshToken");
            Objects.requireNonNull(refreshToken);
            long timestamp = Long.parseLong(modifications.get("refreshToken_timestamp"));
            String associationType = modifications.get("association_type");
            Objects.requireNonNull(associationType);
            Credentials.setRefreshToken(ctx, refreshToken, timestamp, associationType);
            result += 3;
        }

        if (modifications.containsKey("purchasingPackage")) {
            StorePurchase.setPurchasingPackage((String)modifications.get("purchasingPackage"));
            ++result;
        }

        if (modifications.containsKey("Reinforcer") && modifications.containsKey("ReinforcerTimestamp") && modifications.containsKey("ShouldSyncReinforcer")) {
            boolean shouldSync = Boolean.parseBoolean(modifications.get("ShouldSyncReinforcer"));
            String data = modifications.get("Reinforcer");
            Objects.requireNonNull(data);
            long timestamp = Long.parseLong(modifications.get("ReinforcerTimestamp"));
            ReinforcerHelper.update(ctx, shouldSync, data, timestamp);
            result += 3;
        }

        // The licence keys are counted but not stored.
        if (modifications.containsKey("licenceEndDate") && modifications.containsKey("isB2B")) {
            result += 2;
        }

        if (modifications.containsKey("ResidentID")) {
            ResidentInfoWrapper.updateResidentID(ctx, Integer.parseInt(modifications.get("ResidentID")));
            ++result;
        }

        return result;
    }

    /**
     * Adds version 3 to the caller's values, so it counts in cv.size. pushDeviceID, for example,
     * sends three values and expects three updated. Values are logged only when the target is the
     * master.
     */
    private static void pushData(Context ctx, String toPackage, ContentValues cv) {
        cv.put("version", String.valueOf(3));
        Uri uri = Uri.parse("content://" + toPackage + ".commons.data/");
        if (toPackage.equals(getMasterPackage(ctx))) {
            Log.i(TAG, "Updating data:");
            Iterator<Map.Entry<String, Object>> iterator = cv.valueSet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String value = "refreshToken".equals(entry.getKey()) ? "<hidden>" : cv.getAsString(entry.getKey());
                Log.i(TAG, "  " + entry.getKey() + ": " + value);
            }
        }

        try {
            int nbUpdated = ctx.getContentResolver().update(uri, cv, null, new String[0]);
            // A count that differs from the number of values sent is only logged, not retried.
            if (nbUpdated != cv.size()) {
                Log.e(TAG, "Provided " + cv.size() + " values to update, but only " + nbUpdated + " values were updated.");
            } else {
                Log.i(TAG, "Update successful");
            }
        } catch (IllegalStateException e) {
            // As in pullAllFrom, a storage permission message opens the target app instead of
            // failing.
            if (Objects.equals(e.getMessage(), "Need Storage permission")) {
                ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(toPackage + "://")));
            } else {
                Log.e(TAG, "Could not update data to " + toPackage + ", error: " + e.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not update data to " + toPackage + ", error: " + e.toString());
        }

    }
}
