/*
 * Uploads the entries held in a DebugDataStore to the debug-data endpoint as one JSON array.
 * upload gathers the enabled types from the device settings' debug records, reads all stored
 * entries, and turns each entry of an enabled type into a type/key/value object. It posts the
 * array with the SDK key from the current GallevoConfiguration. On a 200 response it asks the
 * store to delete up to the newest uploaded timestamp; on any other status the entries stay in the
 * store.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebugDataUploader {

    private static final String TAG = "DebugDataUploader";
    private static final String DEBUG_DATA_ENDPOINT =
            "https://sdk-api.example/v1/debug_data?encoding_format=json";

    private final DebugDataStore debugStore;
    private final Context context;

    DebugDataUploader(Context context, DebugDataStore debugStore) {
        this.context = context;
        this.debugStore = debugStore;
    }

    /**
     * Returns early with no request when there are no stored entries, the thread is interrupted,
     * there is no GallevoConfiguration, or no entry has an enabled type.
     */
    final void upload(DeviceSettings deviceSettings) {
        // Types named by the debug records. Entries of any other type are left out of the
        // upload.
        final Set<String> enabledTypes = new HashSet<>();
        // A null record list leaves the set empty, so nothing is posted.
        List<DebugRecord> records = deviceSettings.debugRecords;
        if (records != null) {
            for (final DebugRecord record : records) {
                String dataType = record.dataType;
                if (dataType != null) {
                    enabledTypes.add(dataType);
                }
            }
        }

        List<DebugDataStore.DebugEntry> points = debugStore.readAll();
        // proceed only if there are new debug points to upload
        if (points.isEmpty() || Thread.currentThread().isInterrupted()) {
            return;
        }

        GallevoConfiguration gallevoConfiguration = AuthState.
                getInstance(context).getGallevoConfiguration();
        if (gallevoConfiguration == null) {
            return;
        }
        String apiKey = gallevoConfiguration.getSdkKey();

        final String url = String.format(Locale.US, DEBUG_DATA_ENDPOINT, apiKey);

        JSONArray jsonArray = new JSONArray();
        // Only entries that are actually added to the array raise this. For example, enabled
        // entries at 100 and 250 and a disabled one at 300 give 250.
        long maxTimestamp = 0;
        for (DebugDataStore.DebugEntry point : points) {
            // check that these entry types are enabled before uploading them
            if (enabledTypes.contains(point.type)) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", point.type);
                    obj.put("key", point.key);
                    obj.put("value", point.value);
                    maxTimestamp = Math.max(maxTimestamp, point.timestamp);
                    jsonArray.put(obj);
                } catch (JSONException e) {
                    // The entry is left out of the array and the loop carries on.
                    DebugLogger.debugTagged(TAG, "upload", "UploadDebugData error:" + e.getMessage());
                }
            }
        }

        if (jsonArray.length() == 0) {
            return;
        }

        RawResponse postResult = SdkHttpFunctions.postJsonArray("debugData",
                                                          context,
                                                          url,
                                                          jsonArray,
                                                          apiKey);
        int status = postResult.statusCode;
        if (status == 200) {
            // The delete is bounded by the newest timestamp that went into this upload, not by
            // what the store holds now.
            debugStore.deleteOlderThan(maxTimestamp);
            DebugLogger.debugTagged(TAG, "upload", "Uploaded debug data: %d points", jsonArray.length());
        } else {
            DebugLogger.debugTagged(TAG, "upload", "Debug data upload failed with status: %d", status);
        }
    }
}
