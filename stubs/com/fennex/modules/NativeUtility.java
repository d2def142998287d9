/*
 * Stand-in for the FenneX engine's NativeUtility, which is not rebuilt here: it answers for the
 * running engine activity and asks the PackageManager about the suite's other apps.
 */
package com.fennex.modules;

import android.content.Context;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NativeUtility {
    private static Cocos2dxActivity mainActivity;

    /** Called by the engine activity when it is created and destroyed. */
    public static void setMainActivity(Cocos2dxActivity activity) {
        mainActivity = activity;
    }

    public static Cocos2dxActivity getMainActivity() {
        return mainActivity;
    }

    public static String getPackageIdentifier() {
        return mainActivity.getPackageName();
    }

    public static boolean isPackageInstalled(String packageName) {
        return isPackageInstalled(mainActivity, packageName);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getApplicationName(String packageName) {
        PackageManager manager = mainActivity.getPackageManager();
        try {
            return manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
