/*
 * Lists the column names that the suite's data provider and client agree on.
 */
package com.galnetro.commons.dataSharing;

import java.util.Arrays;
import java.util.List;

/**
 * The columns that GenericDataProvider answers and takes, and that GenericDataClient asks for.
 */
public class DataColumns {
    /**
     * Arrays.asList gives a fixed-size list, so a new column has to be added to this literal; add
     * would throw UnsupportedOperationException.
     */
    public static final List<String> SUPPORTED_COLUMNS = Arrays.asList(
            "version",
            "refreshToken",
            "refreshToken_timestamp",
            "ResidentID",
            "deviceID",
            "deviceID_timestamp",
            "rememberedCarer",
            "rememberedCarer_timestamp",
            "selectedCarer",
            "isCarer",
            "purchasingPackage",
            "Reinforcer",
            "ReinforcerTimestamp",
            "ShouldSyncReinforcer",
            "association_type",
            "licenceEndDate",
            "isB2B");
}
