package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;

import java.util.List;

/**
 * Decides from low-power fixes whether the phone has moved far enough to be in a vehicle: one
 * of the last ten fixes lies 200 m or more from the oldest of them.
 */
public final class DisplacementTracker {
    private static final int WINDOW_SIZE = 10;
    private static final double MIN_DISPLACEMENT_METERS = 200.0;

    public final MotionRingBuffer<GPS> gpsBuffer = new MotionRingBuffer<GPS>(WINDOW_SIZE, GPS.class);

    public DisplacementTracker(long startTimestamp) {
    }

    public final void addPoint(GPS gps) {
        gpsBuffer.add(gps);
    }

    public final boolean hasDisplacement() {
        List<GPS> points = gpsBuffer.snapshot();
        if (points.size() < 2) {
            return false;
        }
        GPS first = points.get(0);
        for (int i = 1; i < points.size(); i++) {
            GPS gps = points.get(i);
            if (GeoMath.haversineDistance(first.latitude, first.longitude,
                    gps.latitude, gps.longitude) >= MIN_DISPLACEMENT_METERS) {
                return true;
            }
        }
        return false;
    }
}
