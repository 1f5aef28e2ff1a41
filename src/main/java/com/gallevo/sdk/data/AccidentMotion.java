/*
 * Stores one motion sample as six doubles plus the timestamp inherited from Record.
 * uploadSizeBytes reports the number of bytes one such sample takes in an upload.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

/**
 * A motion sample (gravity-free acceleration in m/s^2, rotation rate in rad/s) kept around a
 * collision.
 */
public class AccidentMotion extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AccidentMotion";

    public double accelerationX, accelerationY, accelerationZ;
    public double gyroscopeX, gyroscopeY, gyroscopeZ;

    /**
     * Leaves every value at zero until the fields are assigned.
     */
    public AccidentMotion() {}

    public AccidentMotion(long timestamp, double accelerationX, double accelerationY,
                          double accelerationZ, double gyroscopeX, double gyroscopeY,
                          double gyroscopeZ) {
        this.timestamp = timestamp;
        this.accelerationX = accelerationX;
        this.accelerationY = accelerationY;
        this.accelerationZ = accelerationZ;
        this.gyroscopeX = gyroscopeX;
        this.gyroscopeY = gyroscopeY;
        this.gyroscopeZ = gyroscopeZ;
    }

    @Override
    public int uploadSizeBytes() {
        // Six doubles at 8 bytes each plus the 8-byte long timestamp: 48 + 8 = 56 bytes. Adding a
        // field means changing this count.
        return 6 * 8 + 8;
    }
}
