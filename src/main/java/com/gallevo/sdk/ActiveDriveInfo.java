package com.gallevo.sdk;

/**
 * The drive in progress. currentSpeed is -1 when no recent fix exists, currentLocation null when
 * no fix exists.
 */
public final class ActiveDriveInfo {
    public String trackingId;
    public String driveId;
    public long startTimeMillis;
    public double currentSpeed;
    public String sessionId;
    public LocationPoint currentLocation;
    public double distanceMeters;
    public GallevoInsurancePeriod insurancePeriod;
}
