package com.gallevo.sdk.internal;

/**
 * Gives the trip states the recorder of the drive in progress: the ending states ask it about
 * validity, displacement, walking and collisions. TripManager sets it for each drive.
 */
public final class DetectionServices {
    public static EventRecorder recorder;
}
