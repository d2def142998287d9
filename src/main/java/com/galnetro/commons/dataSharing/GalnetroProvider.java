package com.galnetro.commons.dataSharing;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galnetro.commons.DeviceUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the providers through which the suite's apps read each other's files. Each answers only
 * under its own authority, given by getProviderPath().
 */
public abstract class GalnetroProvider extends ContentProvider {

    protected abstract String getProviderPath();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * GenericDataClient reacts to the "Need Storage permission" message by opening the app that
     * lacks it.
     */
    protected void safetyChecks(Uri uri) {
        if (!getProviderPath().equals(uri.getAuthority())) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (DeviceUtility.shouldUsePublicStorage() && getContext().checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Need Storage permission");
        }
    }

    /** The "limit" query parameter; no limit when it is absent. */
    protected int getLimit(Uri uri) {
        String limit = uri.getQueryParameter("limit");
        return limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
    }

    protected Map<String, String> splitQuery(Uri uri) {
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    public static boolean isJsonFile(File file) {
        return file.isFile() && file.getName().endsWith(".json");
    }
}
