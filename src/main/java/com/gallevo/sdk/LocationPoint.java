/*
 * Mutable latitude and longitude pair, used for drive, event and accident locations.
 */
package com.gallevo.sdk;

public final class LocationPoint {
    public double latitude;
    public double longitude;

    public LocationPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
