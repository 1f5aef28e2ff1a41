package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

/**
 * Extra data of a trip; tripFeaturesForDvp is the JSON text of the features the driver/passenger
 * prediction uses.
 */
public class TripAdditionalInfo extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "TripAdditionalInfo";

    public String tripFeaturesForDvp;

    public TripAdditionalInfo() {}

    public TripAdditionalInfo(long timestamp, String tripFeaturesForDvp) {
        this.timestamp = timestamp;
        this.tripFeaturesForDvp = tripFeaturesForDvp;
    }

    @Override
    public int uploadSizeBytes() {
        return 8 + (tripFeaturesForDvp != null ? tripFeaturesForDvp.length() : 0);
    }
}
