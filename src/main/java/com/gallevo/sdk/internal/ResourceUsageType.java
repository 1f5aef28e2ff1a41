/*
 * Lists kinds of resource usage, each tied to a fixed integer from 0 to 13 that getValue reports;
 * no lookup from integer back to constant is defined here.
 */
package com.gallevo.sdk.internal;

public enum ResourceUsageType implements ValueProvider {
    NetworkUsage(0),
    GpsUsage(1),
    RecognizedActivityUsage(2),
    CPU(3),
    Geofence(4),
    InDetectionState(5),
    DistanceFromPreviousTrip(6),
    GeofenceRemoval(7),
    SignificantLocationIgnore(8),
    JobScheduler(9),
    TripStateMachineTransition(10),
    DriveResume(11),
    StorageUsage(12),
    PlayApiClient(13)
    ;

    public final int value;

    private ResourceUsageType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
