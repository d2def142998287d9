/*
 * Keeps the carer flags and IDs in CarerInfos.json through LibraryFile, reading each field with
 * its own default and writing them all at once before passing them on through GenericDataClient.
 */
package com.galnetro.commons;

import android.content.Context;

import com.galnetro.commons.dataSharing.GenericDataClient;

import java.util.Map;

import org.json.JSONObject;

/**
 * Whether a carer uses the app, the selected carer and the remembered one, shared by the suite's
 * apps.
 */
public class CarerWrapper {
    private static final String FILENAME = "CarerInfos.json";

    /**
     * Its initial values are the ones getCarerInfos keeps for any key the file lacks.
     */
    public static class CarerInfos {
        public boolean isCarer;
        public int carerId = -1;
        public int rememberedCarerId = -1;
        public Long timestamp = 0L;
    }

    public static CarerInfos getCarerInfos(Context ctx) {
        JSONObject values = LibraryFile.read(ctx, FILENAME);
        CarerInfos carerInfos = new CarerInfos();
        // A missing or unreadable file gives an empty object, so a file holding only
        // {"isCarer":true} reads as carerId -1, rememberedCarerId -1 and timestamp 0.
        carerInfos.isCarer = values.optBoolean("isCarer", carerInfos.isCarer);
        carerInfos.carerId = values.optInt("carerId", carerInfos.carerId);
        carerInfos.rememberedCarerId = values.optInt("rememberedCarerId", carerInfos.rememberedCarerId);
        carerInfos.timestamp = values.optLong("timestamp", carerInfos.timestamp);
        return carerInfos;
    }

    /** Stores, then pushes to the master app. */
    public static void setCarerInfos(Context ctx, CarerInfos carerInfos) {
        LibraryFile.write(ctx, FILENAME, Map.of("isCarer", carerInfos.isCarer, "carerId", carerInfos.carerId,
                "rememberedCarerId", carerInfos.rememberedCarerId, "timestamp", carerInfos.timestamp));
        GenericDataClient.pushCarerInfos(ctx, carerInfos);
    }
}
