package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.swig.CGps;

/**
 * Adapts a GPS fix, including a HighFreqGps one, to the CGps type.
 */
public final class GpsAdapter extends CGps {
    public GpsAdapter(GPS gps) {
        super(gps.latitude, gps.longitude, gps.rawSpeed, gps.course, gps.horizontalAccuracy,
                gps.timestamp);
    }
}
