/*
 * Storable copy of one accelerometer sample: the timestamp and three axis values taken from a
 * RawAccelerometer, with a fixed upload size.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

/**
 * A raw accelerometer sample kept around a collision.
 */
public class AccidentRawAccelerometer extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AccidentRawAccelerometer";

    public double accelerationX, accelerationY, accelerationZ;

    public AccidentRawAccelerometer() {}

    public AccidentRawAccelerometer(RawAccelerometer sample) {
        this.timestamp = sample.timestamp;
        this.accelerationX = sample.accelerationX;
        this.accelerationY = sample.accelerationY;
        this.accelerationZ = sample.accelerationZ;
    }

    @Override
    public int uploadSizeBytes() {
        // Three 8-byte axes and the 8-byte timestamp: 3 * 8 + 8 = 32 bytes.
        return 3 * 8 + 8;
    }
}
