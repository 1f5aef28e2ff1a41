/*
 * Tells whether the traveler is the driver (code 0) or a passenger (code 1).
 */
package com.gallevo.sdk.internal;

public enum TravelerMode implements ValueProvider {
    Driver(0),
    Passenger(1);
    
    public final int value;

    private TravelerMode(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
