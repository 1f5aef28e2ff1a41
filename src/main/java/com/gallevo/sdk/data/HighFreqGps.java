/*
 * Marks a GPS fix as high-frequency by giving it its own subtype while adding no fields.
 * HighFreqGpsBuilder reuses GPSBuilder's field handling, then copies the built GPS into a
 * HighFreqGps, so every build method on this builder yields that subtype.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Keep;

import com.gallevo.sdk.internal.Record;

public class HighFreqGps extends GPS {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "HighFreqGps";

    public static class HighFreqGpsBuilder extends GPS.GPSBuilder {
        public HighFreqGpsBuilder(){ }

        public HighFreqGpsBuilder(GPS gps){
            super(gps);
        }

        /**
         * Overridden so code holding the builder as a GPSBuilder still gets a HighFreqGps back.
         */
        @Override
        public final GPS buildGps() {
            return buildHighFreqGps();
        }

        public final HighFreqGps buildHighFreqGps() {
            // Must call super.buildGps(): calling buildGps() here would dispatch to the override
            // above and recurse without end.
            return new HighFreqGps(super.buildGps());
        }

        @Override
        public final Record build(){
            return buildHighFreqGps();
        }
    }

    @Keep
    static public Class<?> getBuilderClass() {
        return HighFreqGpsBuilder.class;
    }

    /**
     * Copies each value of an already built GPS into the GPS constructor, so the result is a
     * separate object with equal fields.
     */
    private HighFreqGps(GPS gps){
        super(gps.latitude, gps.longitude, gps.altitude, gps.rawSpeed, gps.heading, gps.course,
              gps.horizontalAccuracy, gps.verticalAccuracy, gps.estimatedSpeed, gps.smoothedLatitude, gps.smoothedLongitude,
              gps.timestamp);
    }
}
