package com.galnetro.commons;

import com.fennex.modules.NativeUtility;
import com.galnetro.commons.dataSharing.GenericDataClient;

import java.util.Collections;

import org.json.JSONObject;

/**
 * The package of the suite's app through which the store purchase was made, null when none was.
 * Only the stored value: no billing call is made here.
 */
public class StorePurchase {
    private static final String FILENAME = "StorePurchase.json";

    public static String getPurchasingPackage() {
        JSONObject values = LibraryFile.read(null, FILENAME);
        return values.isNull("purchasingPackage") ? null : values.optString("purchasingPackage");
    }

    /** Stores, then pushes to the master app. */
    public static void setPurchasingPackage(String purchasingPackage) {
        LibraryFile.write(null, FILENAME, Collections.singletonMap("purchasingPackage", purchasingPackage));
        GenericDataClient.pushStorePurchase(NativeUtility.getMainActivity(), purchasingPackage);
    }
}
