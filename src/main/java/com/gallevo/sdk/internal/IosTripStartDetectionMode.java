/*
 * Maps the iOS trip start detection modes to the wire integers 1 and 2. getValue gives the integer
 * to write, and fromValue turns a read integer back into a constant.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

public enum IosTripStartDetectionMode implements ValueProvider {
    Default(1),
    HighPowerRecognitionMode(2);

    public final int value;

    IosTripStartDetectionMode(int value) {
        this.value = value;
    }

    @Nullable
    public static IosTripStartDetectionMode fromValue(int value) {
        switch (value) {
            case 1:
                return Default;
            case 2:
                return HighPowerRecognitionMode;
            default:
                return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
