package com.galnetro.commons;

import android.content.Context;

import com.galnetro.commons.dataSharing.GenericDataClient;

import java.util.Map;

/**
 * The selected resident, shared by the suite's apps; -1 when none is.
 */
public class ResidentInfoWrapper {
    private static final String FILENAME = "ResidentInfos.json";

    public static int getResidentID(Context ctx) {
        return LibraryFile.read(ctx, FILENAME).optInt("ResidentID", -1);
    }

    /** Stores, then pushes to the master app. */
    public static void updateResidentID(Context ctx, int residentID) {
        LibraryFile.write(ctx, FILENAME, Map.of("ResidentID", residentID));
        GenericDataClient.pushResidentId(ctx, residentID);
    }
}
