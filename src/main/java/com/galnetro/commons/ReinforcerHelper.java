package com.galnetro.commons;

import android.content.Context;

import com.galnetro.commons.dataSharing.GenericDataClient;

import java.util.Map;

/**
 * The reinforcer data, shared by the suite's apps, and whether it should be synced.
 */
public class ReinforcerHelper {
    private static final String FILENAME = "Reinforcer.json";

    public static String getData() {
        return LibraryFile.read(null, FILENAME).optString("Reinforcer");
    }

    public static long getTimestamp() {
        return LibraryFile.read(null, FILENAME).optLong("ReinforcerTimestamp");
    }

    public static boolean shouldSync() {
        return LibraryFile.read(null, FILENAME).optBoolean("ShouldSyncReinforcer");
    }

    /** Stores, then pushes to the master app. */
    public static void update(Context ctx, boolean shouldSync, String data, long timestamp) {
        LibraryFile.write(ctx, FILENAME, Map.of("ShouldSyncReinforcer", shouldSync, "Reinforcer", data, "ReinforcerTimestamp", timestamp));
        GenericDataClient.pushReinforcer(ctx, data, shouldSync, timestamp);
    }
}
