/*
 * Serves one row of shared account and device values through a content provider and accepts
 * changes to them. query filters the projection with supportedColumns, then
 * getInformationsForCursor builds one string per kept column in the same order, so the single
 * MatrixCursor row always matches its columns. update keeps only supported keys, checks the
 * sender's protocol version against 3 and hands the rest to GenericDataClient.handleModifications.
 * query and update both set the FileUtility local path and run safetyChecks on the URI before
 * reading anything, while insert and delete are refused outright.
 */
package com.galnetro.commons.dataSharing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.ResidentInfoWrapper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.api.credentials.IDInformation;
import com.fennex.modules.FileUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericDataProvider extends GalnetroProvider {

	private static final String TAG = "GenericDataProvider";


    /**
     * Keeps only the requested columns that appear in DataColumns.SUPPORTED_COLUMNS, in their
     * requested order. Unknown names are dropped with a warning, so the cursor never gets a column
     * this provider cannot answer. A null projection asks for all of them.
     */
    protected String[] supportedColumns(String[] requestedColumns) {
        if (requestedColumns == null) return DataColumns.SUPPORTED_COLUMNS.toArray(new String[0]);
        List<String> columns = new ArrayList<>();
        for (String c : requestedColumns) {
            if (DataColumns.SUPPORTED_COLUMNS.contains(c)) columns.add(c);
            else Log.w(TAG, "Unsupported column in project: " + c);
        }
        return columns.toArray(new String[0]);
    }

    /**
     * Returns one string per entry of columnsToProcess, in the same order, and query adds this
     * list as the cursor's only row. Every value is turned into text, and a column with no branch
     * still adds an empty string, so positions never shift.
     */
    protected List<String> getInformationsForCursor(String[] columnsToProcess) {

        IDInformation deviceIDInfo = null;
        try {
            deviceIDInfo = Credentials.getUniqueDeviceIDInfos(getContext());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // A caught IllegalAccessException also leaves deviceIDInfo null and ends here. The device
        // ID is loaded before the loop even when no device column is requested.
        if (deviceIDInfo == null)
            throw new AssertionError("GenericDataProvider: null deviceID returned by Credentials::loadUniqueID");

        List<String> toReturn = new ArrayList<>();
        // Carer infos are read once and shared by the four carer columns below.
        CarerWrapper.CarerInfos ci = CarerWrapper.getCarerInfos(getContext());

        // Known columns that are answered with an empty value without logging
        List<String> silentlyEmptyColumns = Arrays.asList("licenceEndDate", "isB2B");

        for (String column : columnsToProcess) {
            switch (column) {
                case "version":
                    // The provider's protocol version, the same 3 that update compares client
                    // versions against.
                    toReturn.add("" + 3);
                    break;
                case "refreshToken":
                    toReturn.add(Credentials.getRefreshToken(getContext()));
                    break;
                case "refreshToken_timestamp":
                    toReturn.add("" + Credentials.getRefreshTokenTimestamp(getContext()));
                    break;
                case "ResidentID":
                    toReturn.add("" + ResidentInfoWrapper.getResidentID(getContext()));
                    break;
                case "deviceID":
                    toReturn.add(deviceIDInfo.id);
                    break;
                case "deviceID_timestamp":
                    toReturn.add(deviceIDInfo.createdDate.toString());
                    break;
                case "rememberedCarer":
                    toReturn.add("" + ci.rememberedCarerId);
                    break;
                case "rememberedCarer_timestamp":
                    toReturn.add("" + ci.timestamp);
                    break;
                case "selectedCarer":
                    toReturn.add("" + ci.carerId);
                    break;
                case "isCarer":
                    toReturn.add("" + ci.isCarer);
                    break;
                case "purchasingPackage":
                    toReturn.add(StorePurchase.getPurchasingPackage());
                    break;
                case "Reinforcer":
                    toReturn.add(ReinforcerHelper.getData());
                    break;
                case "ReinforcerTimestamp":
                    toReturn.add("" + ReinforcerHelper.getTimestamp());
                    break;
                case "ShouldSyncReinforcer":
                    toReturn.add("" + ReinforcerHelper.shouldSync());
                    break;
                case "association_type":
                    toReturn.add(Credentials.getAssociationType(getContext()));
                    break;
                default:
                    // Reached by a name that has no branch above, such as one that
                    // supportedColumns kept but this switch does not handle. The empty string
                    // still keeps the row aligned with its columns.
                    if (!silentlyEmptyColumns.contains(column)) {
                        Log.e(TAG, "Unsupported column: " + column
                                + " which was not properly filtered in supported columns (in query)");
                    }
                    toReturn.add("");
                    break;
            }
        }
        return toReturn;
    }


    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "Query called on " + uri.toString());

        // The local path is set and the URI checked before any value is read.
        FileUtility.setLocalPath(getContext());
        safetyChecks(uri);

        String[] columns = supportedColumns(projection);
        // The cursor columns and the row come from the same filtered array. For example, a
        // projection of ["deviceID", "foo"] gives one column, deviceID, with one value.
        MatrixCursor toReturn = new MatrixCursor(columns);
        toReturn.addRow(getInformationsForCursor(columns));

        return toReturn;
    }

    @Override
    protected String getProviderPath() {
        // Built from the host app's package name, so each app that bundles this provider answers
        // under its own name with the ".commons.data" suffix.
        return getContext().getPackageName() + ".commons.data";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Throwing, rather than returning null, makes a write attempt fail on the caller's side.
        throw new SecurityException("Insert is not allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SecurityException("Delete is not allowed");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The same path setup and URI check as query, done before the values are looked at.
        FileUtility.setLocalPath(getContext());
        safetyChecks(uri);
        int toReturn = 0;
        if (values == null) {
            throw new IllegalArgumentException("No data provided");
        }
        Map<String, String> valueMap = new HashMap<>();
        // Keys outside SUPPORTED_COLUMNS are logged and dropped instead of failing the whole
        // update. Every kept value is read back as a string.
        for (Map.Entry<String, Object> value : values.valueSet()) {
            if (DataColumns.SUPPORTED_COLUMNS.contains(value.getKey())) {
                valueMap.put(value.getKey(), values.getAsString(value.getKey()));
            } else {
                Log.e(TAG, "Unsupported column: " + value.getKey()
                        + " which was not properly filtered in supported columns (in update), supported: " + DataColumns.SUPPORTED_COLUMNS.toString());
            }
        }

        //Version handling
        if (valueMap.containsKey("version")) {
            // A non-numeric version makes parseInt throw NumberFormatException, which ends the
            // update before any modification is handled.
            int clientVersion = Integer.parseInt(valueMap.get("version"));
            // Older clients are always rejected; newer ones only when this app is the master
            // package. For example, version 4 in the master package throws "Invalid version,
            // provider outdated. Client version: 4, provider version: 3", while version 4 in
            // another package passes.
            if (clientVersion < 3
                    || (clientVersion > 3
                    && GenericDataClient.getMasterPackage(getContext()).equals(getContext().getPackageName()))) {
                throw new IllegalArgumentException(String.format("%s Client version: %d, provider version: %d",
                        (clientVersion > 3 ? "Invalid version, provider outdated." :
                                "Invalid version, client outdated"), clientVersion, 3));
            }
            // An accepted version counts as one changed value, added to whatever
            // handleModifications returns.
            toReturn++;
        }
        return toReturn + GenericDataClient.handleModifications(getContext(), valueMap);
    }
}
