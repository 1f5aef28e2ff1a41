/*
 * Names how a trip was started, each with an integer code from 0 to 8, and decodes codes back into
 * constants.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

public enum TripSource implements ValueProvider {
    Manual(0),
    Auto(1),
    GoogleActivity(2),
    NoActivityDisplacement(3),
    NoPowerLocationDisplacement(4),
    GeofenceBreach(5),
    SignificantLocation(6),
    InvalidGeofence(7),
    HighPowerLocationDisplacement(8);
    
    public final int value;

    private TripSource(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }

    @Nullable
    public static TripSource fromValue(int value) {
        // Each code from 0 to 8 maps to the constant holding it; anything else, such as 9 or -1,
        // returns null, so callers must handle a missing source.
        switch (value) {
            case 0:
                return Manual;
            case 1:
                return Auto;
            case 2:
                return GoogleActivity;
            case 3:
                return NoActivityDisplacement;
            case 4:
                return NoPowerLocationDisplacement;
            case 5:
                return GeofenceBreach;
            case 6:
                return SignificantLocation;
            case 7:
                return InvalidGeofence;
            case 8:
                return HighPowerLocationDisplacement;
            default:
                return null;
        }
    }
}
