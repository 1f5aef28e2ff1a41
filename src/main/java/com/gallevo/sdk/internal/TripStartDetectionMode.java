/*
 * Maps the Android trip start detection modes to the wire integers 1, 2 and 3. getValue gives the
 * integer to write, and fromValue turns a read integer back into a constant, which is how
 * TripDetectionSdkConfig reads and writes its Android mode field.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

/**
 * This enum lists the trip start detection modes
 */
public enum TripStartDetectionMode implements ValueProvider {
    Default(1),
    NoGoogleActivityRecognitionMode(2),
    FallbackNoPowerLocation(3);

    public final int value;

    TripStartDetectionMode(int value) {
        this.value = value;
    }

    /**
     * Unmapped numbers, such as 0 or 4, return null.
     */
    @Nullable
    public static TripStartDetectionMode fromValue(int value) {
        switch (value) {
            case 1:
                return Default;
            case 2:
                return NoGoogleActivityRecognitionMode;
            case 3:
                return FallbackNoPowerLocation;
            default:
                return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
