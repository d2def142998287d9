/*
 * Reads and writes the device ID, its creation time, the refresh token, its timestamp and the
 * association type in Credentials.json through LibraryFile. The device ID is made and saved on
 * first read. The external-ID and token setters write the file first, then pass their values to
 * GenericDataClient.
 */
package com.galnetro.commons.api.credentials;

import android.content.Context;

import com.fennex.modules.NativeUtility;
import com.galnetro.commons.DeviceUtility;
import com.galnetro.commons.LibraryFile;
import com.galnetro.commons.dataSharing.GenericDataClient;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The device ID and the refresh token, shared by the suite's apps. Each setter pushes what it
 * stores to the master app.
 */
public class Credentials {
    private static final String FILENAME = "Credentials.json";

    public static String getUniqueDeviceID(Context ctx) throws IllegalAccessException {
        return getUniqueDeviceIDInfos(ctx).id;
    }

    /**
     * Created once, on first use. Throws when no ID can be read and a new one can't be stored.
     */
    public static IDInformation getUniqueDeviceIDInfos(Context ctx) throws IllegalAccessException {
        JSONObject values = LibraryFile.read(ctx, FILENAME);
        IDInformation infos = new IDInformation();
        // The null fallback makes a missing key give null rather than a string, and that null
        // triggers creation below; a missing timestamp reads as 0.
        infos.id = values.optString("deviceID", null);
        infos.createdDate = values.optLong("deviceID_timestamp");
        if (infos.id == null) {
            infos.id = UUID.randomUUID().toString();
            infos.createdDate = DeviceUtility.getTimestampNow();
            // A new ID is returned only after it is stored; unlike updateWithExternalIDInfos, this
            // path pushes nothing.
            if (!LibraryFile.write(ctx, FILENAME, Map.of("deviceID", infos.id, "deviceID_timestamp", infos.createdDate))) {
                throw new IllegalAccessException("Could not store the device ID");
            }
        }
        return infos;
    }

    /**
     * Passes no Context, so the path relies on the FileUtility local path that was set earlier;
     * the push goes through the main activity.
     */
    public static void updateWithExternalIDInfos(String id, Long createdDate) {
        LibraryFile.write(null, FILENAME, Map.of("deviceID", id, "deviceID_timestamp", createdDate));
        GenericDataClient.pushDeviceID(NativeUtility.getMainActivity(), id, createdDate);
    }

    public static String getRefreshToken(Context ctx) {
        // An empty string when no token is stored; the token timestamp reads as 0 in that case.
        return LibraryFile.read(ctx, FILENAME).optString("refreshToken");
    }

    public static long getRefreshTokenTimestamp(Context ctx) {
        return LibraryFile.read(ctx, FILENAME).optLong("refreshToken_timestamp");
    }

    public static String getAssociationType(Context ctx) {
        return LibraryFile.read(ctx, FILENAME).optString("association_type");
    }

    public static void setRefreshToken(Context ctx, String refreshToken, long timestamp, String associationType) {
        LibraryFile.write(ctx, FILENAME, Map.of("refreshToken", refreshToken, "refreshToken_timestamp", timestamp, "association_type", associationType));
        GenericDataClient.pushRefreshToken(ctx, refreshToken, timestamp);
    }
}
