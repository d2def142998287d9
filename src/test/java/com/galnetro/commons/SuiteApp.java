package com.galnetro.commons;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.galnetro.commons.dataSharing.GenericDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Another app of the suite, as the host gives it: installed, its GenericDataProvider answering
 * under its own authority. All apps of one JVM share the files, so the values it answers with
 * differ from this app's only where answers says so. In its own process its main activity would be
 * itself, so its setters would push nowhere: a push that comes back to it while it handles one is
 * only counted.
 */
public class SuiteApp extends GenericDataProvider {
    /** The packages whose provider was updated, in order. */
    public static final List<String> updated = new ArrayList<>();
    public final Map<String, String> answers = new HashMap<>();
    public final List<ContentValues> received = new ArrayList<>();
    public final List<Integer> counts = new ArrayList<>();
    private boolean updating;

    public static SuiteApp install(String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return attach(new SuiteApp(), packageName, ".commons.data");
    }

    public static <T extends ContentProvider> T attach(T provider, String packageName, String authoritySuffix) {
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = packageName + authoritySuffix;
        info.exported = true;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        return provider;
    }

    @Override
    protected List<String> getInformationsForCursor(String[] columnsToProcess) {
        List<String> row = super.getInformationsForCursor(columnsToProcess);
        for (int i = 0; i < columnsToProcess.length; i++) {
            if (answers.containsKey(columnsToProcess[i])) row.set(i, answers.get(columnsToProcess[i]));
        }
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (updating) return values.size();
        updating = true;
        try {
            updated.add(getContext().getPackageName());
            received.add(values);
            counts.add(super.update(uri, values, selection, selectionArgs));
            return counts.get(counts.size() - 1);
        } finally {
            updating = false;
        }
    }
}
