// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (constants as in
// play-services-location 17.0.0). Called members only.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The stand-in delivers the fixes it is fed, whatever the interval asked for. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
