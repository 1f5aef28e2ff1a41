/*
 * Storable pressure sample, a timestamp and one reading, whose estimated upload size is fixed.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

/**
 * An air pressure sample (hPa) kept around a collision.
 */
public class Barometer extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "Barometer";

    public double pressure;

    public Barometer() {}

    public Barometer(long timestamp, double pressure) {
        this.timestamp = timestamp;
        this.pressure = pressure;
    }

    @Override
    public int uploadSizeBytes() {
        // One 8-byte reading plus the 8-byte timestamp: 16 bytes.
        return 8 + 8;
    }
}
