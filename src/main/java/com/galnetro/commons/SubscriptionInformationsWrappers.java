/*
 * Builds a small licence JSON string from a provider exposed by the main app, and saves and loads
 * an encrypted subscription JSON file. getLicenceInformation queries the provider for end_date and
 * isB2B and converts the date to seconds. Its defaults are an expiration of 0 and isB2B true.
 * Saving and loading both use the same path from GalnetroActivity.getSavePath and work between
 * FileUtility lock and unlock calls, encrypting with StringEncryption on write and decrypting on
 * read.
 */
package com.galnetro.commons;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SubscriptionInformationsWrappers {

    public static final String TAG = "SubscriptionInformation";
    private final static String FILENAME = "SubscriptionInformations.json";
    private final static String MAIN_APP = "com.galnetro.autitablock";

    public static String getLicenceInformation() {
        if (NativeUtility.getMainActivity() != null) {
            // If the main app is not installed, the defaults are returned without a query. Without
            // a main activity this check is skipped, and the defaults are returned at the end
            // instead.
            if (!NativeUtility.isPackageInstalled(MAIN_APP)) {
                return "{\"licenceExpiration\":0, \"isB2B\":true}";
            }
        }

        long licenceExpiration = 0;
        boolean isB2B = true;
        if (NativeUtility.getMainActivity() != null) {
            String licenceUri;
            // Below KitKat, the caller's package identifier is appended to the provider path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                licenceUri = "content://com.galnetro.autitablock.licensing/licence/" + NativeUtility.getPackageIdentifier();
            } else {
                licenceUri = "content://com.galnetro.autitablock.licensing/licence";
            }

            try {
                Uri uri = Uri.parse(licenceUri);
                Cursor activityLicenceCursor = NativeUtility.getMainActivity().getContentResolver().query(
                        uri, new String[]{"end_date", "isB2B"}, null, new String[]{}, null
                );

                long cursorExpiration = 0;
                // Column 0 must hold a non-empty yyyy-MM-dd string. It is parsed as midnight in
                // the default time zone, and the milliseconds are divided down to seconds.
                if (activityLicenceCursor != null && activityLicenceCursor.moveToFirst() && !activityLicenceCursor.getString(0).isEmpty()) {
                    SimpleDateFormat payload_template = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    cursorExpiration = payload_template.parse(activityLicenceCursor.getString(0)).getTime() / 1000l;
                    if(activityLicenceCursor.getColumnCount() > 1){
                        // Any value other than the exact string "false" counts as B2B.
                        isB2B = !activityLicenceCursor.getString(1).equals("false");
                    }
                }

                if (activityLicenceCursor != null) {
                    activityLicenceCursor.close();
                }
                // Assigned only after the read succeeds, so a parse error keeps an expiration of
                // 0.
                licenceExpiration = cursorExpiration;

            } catch (SecurityException | IllegalArgumentException | ParseException iae) {
                iae.printStackTrace();
            } catch (IllegalStateException isse)
            {
                // Ignored: default values are returned
            }
        }
        return "{\"licenceExpiration\":" + licenceExpiration + ", \"isB2B\":" + isB2B + "}";
    }

    public static void saveSubscriptionInformations(String jsonValue) {
        if (NativeUtility.getMainActivity() != null) {
            // it's inverted: if device can't use public storage, it doesn't use private, so private must be saved
            String savePath = GalnetroActivity.getSavePath(!DeviceUtility.canUsePublicStorage()) + FILENAME;

            // The write happens between lock and unlock. An encryption or write error is logged,
            // and the file is unlocked afterwards.
            FileUtility.lockFile(savePath);
            try {
                FileUtility.writeLockedFile(savePath, StringEncryption.encrypt(jsonValue));
            } catch (Exception exception) {
                Log.e(TAG, "save failed");
                exception.printStackTrace();
            }
            FileUtility.unlockFile(savePath);
        }
    }

    public static String loadSubscriptionInformations() {
        if (NativeUtility.getMainActivity() != null) {
            // it's inverted: if device can't use public storage, it doesn't use private, so private must be saved
            String savePath = GalnetroActivity.getSavePath(!DeviceUtility.canUsePublicStorage()) + FILENAME;

            FileUtility.lockFile(savePath);
            String encryptedContent = FileUtility.getLockedFileContents(savePath);
            // The result is "{}" when the file is missing or empty, when decryption throws, or
            // when there is no main activity.
            String decryptedContent = "{}";
            if (encryptedContent != null && !encryptedContent.isEmpty()) {
                try {
                    decryptedContent = StringEncryption.decrypt(encryptedContent);
                } catch (Exception exception) {
                    Log.e(TAG, "load failed");
                    exception.printStackTrace();
                }
            }
            FileUtility.unlockFile(savePath);
            return decryptedContent;
        }
        return "{}";
    }
}
