package com.galnetro.commons;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The suite's main activity extends this one. Its static members give the folders that the apps
 * share and tell debug builds apart.
 */
public class GalnetroActivity extends Cocos2dxActivity {

    /**
     * Ends with a slash on the local path only: callers append "Library/", so that shared saves go
     * to the public SharedLibrary folder on public storage devices.
     */
    public static String getSavePath(boolean shared) {
        if (shared && DeviceUtility.shouldUsePublicStorage()) {
            return getPublicPath() + "/Shared";
        }
        return FileUtility.getLocalPath() + "/";
    }

    public static String getPublicPath() {
        return FileUtility.getPublicPath() + "/Android/data/Galnetro";
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return NativeUtility.getMainActivity() != null && isDebug(NativeUtility.getMainActivity());
    }
}
