/*
 * Pairs a LocationPoint with a timestamp in milliseconds; DriveInfo.waypoints holds a list of
 * these.
 */
package com.gallevo.sdk;

public final class LocationPointWithTimestamp {
    public LocationPoint location;
    public long timestampMillis;

    public LocationPointWithTimestamp(LocationPoint location, long timestampMillis) {
        this.location = location;
        this.timestampMillis = timestampMillis;
    }
}
