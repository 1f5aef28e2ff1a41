package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

/**
 * The speed limit data fetched for a trip, stored at the trip's start timestamp.
 */
public class SpeedLimitDataPoint extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "SpeedLimitDataPoint";

    public byte[] speedLimitData;

    public SpeedLimitDataPoint() {}

    public SpeedLimitDataPoint(long timestamp, byte[] speedLimitData) {
        this.timestamp = timestamp;
        this.speedLimitData = speedLimitData;
    }

    @Override
    public int uploadSizeBytes() {
        return 8 + (speedLimitData != null ? speedLimitData.length : 0);
    }
}
