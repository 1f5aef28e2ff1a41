package com.gallevo.sdk.internal;

/**
 * The states of the trip state machine. START only marks the predecessor of the first state;
 * no state object stands for it.
 */
public enum DriveState {
    START,
    PARTIAL_TRIP,
    MAYBE_IN_DRIVE,
    HIGH_POWER_READY_FOR_DRIVE,
    IN_DRIVE,
    DRIVE_ENDING,
    DRIVE_ENDING_BY_WALKING,
    MANUAL_DRIVE,
    TEARDOWN,
    END
}
