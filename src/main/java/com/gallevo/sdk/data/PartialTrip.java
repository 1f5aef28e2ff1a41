package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;
import com.gallevo.sdk.internal.TripSource;

/**
 * Marks a drive that was in progress, saved at its start so that a drive cut short (process
 * death) can be resumed.
 */
public class PartialTrip extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "PartialTrip";

    public TripSource tripStartReason;

    public PartialTrip() {}

    public PartialTrip(long timestamp, TripSource tripStartReason) {
        this.timestamp = timestamp;
        this.tripStartReason = tripStartReason;
    }

    public boolean isAutoStart() {
        return tripStartReason != TripSource.Manual;
    }

    @Override
    public int uploadSizeBytes() {
        return 8 + 4;
    }
}
