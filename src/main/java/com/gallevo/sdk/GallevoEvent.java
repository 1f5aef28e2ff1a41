package com.gallevo.sdk;

/**
 * An event detected during a drive. speedingInfo is set only for SPEEDING, turnDirection only for
 * HARD_TURN.
 */
public final class GallevoEvent {
    public GallevoEventType eventType;
    public long startTimestampMillis;
    public long endTimestampMillis;
    public LocationPoint startLocation;
    public LocationPoint endLocation;
    public GallevoEventSeverity severity;
    public GallevoTurnDirection turnDirection;
    public SpeedingInfo speedingInfo;

    /**
     * Speeds in meters per second; -1 when unknown.
     */
    public final class SpeedingInfo {
        public double speedLimit;
        public double maxSpeed;
        public double avgSpeed;
    }
}
