package com.galnetro.commons;

import android.content.Context;
import android.os.Build;

import com.fennex.modules.NativeUtility;

import java.sql.Timestamp;
import java.util.Date;

public class DeviceUtility {

    // Storage device type utilities
    // **************************************************************************
    public static boolean shouldUsePublicStorage() {
        //return true is device is Android 9 or lower, public storage should be used
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * True below API 30. Every device where shouldUsePublicStorage is true also gets true here.
     */
    public static boolean canUsePublicStorage() {
        //return true is device is Android 10 or lower, public storage can be used
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /**
     * Uses NativeUtility's package identifier when a main activity exists, otherwise the context's
     * package name.
     */
    public static boolean isAutitablock(Context applicationContext) {
        if (NativeUtility.getMainActivity() != null) {
            return NativeUtility.getPackageIdentifier().equals("com.galnetro.autitablock");
        } else {
            return applicationContext.getApplicationContext().getPackageName().equals("com.galnetro.autitablock");
        }
    }

    public static Long getTimestampNow() {
        return new Timestamp(new Date().getTime()).getTime();
    }

    public static Long safeTimestampToSecond(Long timestamp){
        // Values above this are considered milliseconds
        if (timestamp > 10000000000l){
            return timestamp / 1000;
        }else {
            return timestamp;
        }
    }

}
