/*
 * Lists trip end reasons with codes 0 to 10; the trip states store end reasons as strings spelled
 * like these constant names.
 */
package com.gallevo.sdk.internal;

public enum TripStopReason implements ValueProvider {
    AutoOff(0),
    ManualStop(1),
    ManualStart(2),
    Teardown(3),
    WalkingActivity(4),
    WalkingDetector(5),
    DriveTimeout(6),
    PartialTrip(7),
    InvalidTrip(8),
    LowDisplacement(9),
    FalseDetection(10);
    
    public final int value;

    private TripStopReason(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
