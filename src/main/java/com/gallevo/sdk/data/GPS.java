/*
 * Holds one location fix as a record whose own fields are final, so a fix is set once through the
 * protected constructor. GPSBuilder gathers the values in mutable fields, and buildGps passes them
 * all, timestamp last, to that constructor. To change a fix, copy it into a builder, set the
 * fields that differ and build a new one. build() and buildGps return the same fix, so generic
 * RecordBuilder callers and typed callers share one path.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Keep;

import com.gallevo.sdk.internal.Record;
import com.gallevo.sdk.internal.RecordBuilder;

/**
 * Immutable location fix. Speeds are in m/s, course and heading in degrees, accuracies in
 * meters. Instances come from GPSBuilder.
 */
public class GPS extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "GPS";

    public final double latitude, longitude, altitude;
    public final double rawSpeed, heading, course;
    public final double horizontalAccuracy, verticalAccuracy;
    public final double estimatedSpeed;
    public final double smoothedLatitude, smoothedLongitude;

    /**
     * Fields left unset build as zero.
     */
    public static class GPSBuilder extends RecordBuilder {
        public double latitude, longitude, altitude;
        public double rawSpeed, heading, course;
        public double horizontalAccuracy, verticalAccuracy;
        public double estimatedSpeed;
        public double smoothedLatitude, smoothedLongitude;
        /**
         * Unlike the fix, the builder holds the timestamp as its own field; the constructor then
         * assigns it to the inherited timestamp.
         */
        public long timestamp;

        public GPSBuilder() {}

        /**
         * Copies every field, so a fix can be rebuilt with a few values changed.
         */
        public GPSBuilder(GPS gps) {
            this.latitude = gps.latitude;
            this.longitude = gps.longitude;
            this.altitude = gps.altitude;
            this.rawSpeed = gps.rawSpeed;
            this.heading = gps.heading;
            this.course = gps.course;
            this.horizontalAccuracy = gps.horizontalAccuracy;
            this.verticalAccuracy = gps.verticalAccuracy;
            this.estimatedSpeed = gps.estimatedSpeed;
            this.smoothedLatitude = gps.smoothedLatitude;
            this.smoothedLongitude = gps.smoothedLongitude;
            this.timestamp = gps.timestamp;
        }

        public GPS buildGps() {
            // Argument order must match the constructor's parameter order; every value but the
            // timestamp is a double, so swapping two of them still compiles and silently mixes up
            // the fix.
            return new GPS(latitude, longitude, altitude, rawSpeed, heading, course,
                    horizontalAccuracy, verticalAccuracy, estimatedSpeed, smoothedLatitude,
                    smoothedLongitude, timestamp);
        }

        @Override
        public Record build() {
            // Generic path for RecordBuilder callers; it returns exactly what buildGps returns.
            return buildGps();
        }
    }

    @Keep
    static public Class<?> getBuilderClass() {
        return GPSBuilder.class;
    }

    protected GPS(double latitude, double longitude, double altitude, double rawSpeed,
                  double heading, double course, double horizontalAccuracy,
                  double verticalAccuracy, double estimatedSpeed, double smoothedLatitude,
                  double smoothedLongitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.rawSpeed = rawSpeed;
        this.heading = heading;
        this.course = course;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.estimatedSpeed = estimatedSpeed;
        this.smoothedLatitude = smoothedLatitude;
        this.smoothedLongitude = smoothedLongitude;
        this.timestamp = timestamp;
    }

    /**
     * Totals 96 bytes, the same for every fix.
     */
    @Override
    public int uploadSizeBytes() {
        // Eleven doubles and the timestamp.
        return 11 * 8 + 8;
    }
}
