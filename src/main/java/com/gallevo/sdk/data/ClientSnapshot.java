package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.DataPointType;
import com.gallevo.sdk.internal.Record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per data type: the upload watermark (timestamp of the last uploaded record, 0 when none) and
 * the timestamp of the newest saved record. Both are kept as JSON text ({"GPS":123,...}, keyed
 * by DataPointType name) so they fit one row; the store keeps the latest snapshot.
 */
public class ClientSnapshot extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "ClientSnapshot";

    public String uploadWatermarks = "{}";
    public String maxSavedTimestamps = "{}";

    public ClientSnapshot() {}

    public long getUploadWatermark(DataPointType type) {
        return get(uploadWatermarks, type);
    }

    public void setUploadWatermark(DataPointType type, long watermark) {
        uploadWatermarks = put(uploadWatermarks, type, watermark);
    }

    public long getMaxSavedTimestamp(DataPointType type) {
        return get(maxSavedTimestamps, type);
    }

    /**
     * Raises the newest saved timestamp of the type; returns whether it changed.
     */
    public boolean updateMaxSavedTimestamp(DataPointType type, long savedTimestamp) {
        if (savedTimestamp <= getMaxSavedTimestamp(type)) {
            return false;
        }
        maxSavedTimestamps = put(maxSavedTimestamps, type, savedTimestamp);
        return true;
    }

    private static long get(String json, DataPointType type) {
        try {
            return new JSONObject(json).optLong(type.name(), 0L);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String put(String json, DataPointType type, long value) {
        try {
            return new JSONObject(json).put(type.name(), value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int uploadSizeBytes() {
        return 8 + uploadWatermarks.length() + maxSavedTimestamps.length();
    }
}
