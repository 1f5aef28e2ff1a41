package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

/**
 * What kind of trip a drive turned out to be. Every trip starts as Drive; the DVP classification
 * from the backend (its dvp_classification code) may replace it.
 */
public enum TripType implements ValueProvider {
    Drive(0),
    Driver(1),
    Passenger(2),
    Bicycle(3),
    Transit(4);

    public final int value;

    TripType(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return value;
    }

    /**
     * Any code outside 0 to 4 returns null.
     */
    @Nullable
    public static TripType fromValue(int value) {
        switch (value) {
            case 0:
                return Drive;
            case 1:
                return Driver;
            case 2:
                return Passenger;
            case 3:
                return Bicycle;
            case 4:
                return Transit;
            default:
                return null;
        }
    }
}
