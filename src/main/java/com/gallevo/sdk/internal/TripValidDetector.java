package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.gallevo.sdk.data.GPS;

/**
 * Trip Validity detection algorithm. Decides once per trip whether the trip counts as valid, using
 * accurate GPS points from the first 8 minutes after startTimestamp.
 */
public final class TripValidDetector {

    private static final String TAG = "TripValidDetector";

    public long startTimestamp = -1;
    public Boolean validResult;
    public boolean decided;
    private int validGpsCount;
    private GPS lastGps;
    private double maxDisplacement;
    private long durationMs;

    public TripValidDetector() {
        reset();
    }

    public boolean checkValid() {
        // Checks run in a fixed order. Under 50 m the trip is invalid. Then 5 or more fast points
        // make it valid. Then 200 m or less makes it invalid. Only after that is the time check
        // applied.
        if (maxDisplacement < TripConstants.MAX_INVALID_DISPLACEMENT_METERS) {
            // Trip invalid because Maximum Displacement on the trip is insufficient
            DebugLogger.debugTagged(TAG, "checkValid",
                    "Trip invalid: maxDisplacement: %f [%d - %d]",
                    maxDisplacement, startTimestamp, startTimestamp + durationMs);
            return false;
        }
        if (validGpsCount >= TripConstants.VALID_GPS_COUNT_THRESHOLD) {
            // Trip valid since There were sufficient GPS points with speeds >= valid
            // speed threshold
            DebugLogger.debugTagged(TAG, "checkValid",
                    "Trip valid: validGPSCount: %d [%d - %d]",
                    validGpsCount, startTimestamp, startTimestamp + durationMs);
            return true;
        }
        if (maxDisplacement <= TripConstants.MIN_VALID_DISPLACEMENT_METERS) {
            // Trip invalid because Maximum Displacement on the trip is insufficient
            DebugLogger.debugTagged(TAG, "checkValid",
                    "Trip invalid: maxDisplacement: %f [%d - %d]",
                    maxDisplacement, startTimestamp, startTimestamp + durationMs);
            return false;
        }
        /**
         * Trip validity based on average time
         *
         * expectedTime = maxDisplacement * timePerMeter - constant
         * Where expectedTime is the maximum time spent in the trip for it to be considered valid
         */
        double expectedTime =
                maxDisplacement * TripConstants.AVERAGE_TIME_PER_METER_SECONDS -
                        TripConstants.AVERAGE_TIME_CONSTANT;
        // elapsedTime is the actual time spent in the trip
        double elapsedTime = durationMs / 1000;
        DebugLogger.debugTagged(TAG, "checkValid",
                "Trip validity: expectedTime: %f elapsedTime: %f maxDisplacement: %f [%d - %d]",
                expectedTime, elapsedTime, maxDisplacement, startTimestamp,
                startTimestamp + durationMs);
        // the trip is valid if the time spent in the trip does not exceed the expected time
        return elapsedTime <= expectedTime;
    }

    @Nullable
    public Boolean update(GPS gps) {
        // startTimestamp is set from outside. Until it is set, points are ignored and the earlier
        // result, possibly null, is returned.
        if (startTimestamp == -1) {
            // Trip Validity check has not been started. Return previous result
            return validResult;
        }

        // Points less accurate than 65 m are skipped entirely. They do not even extend the
        // duration.
        if (gps.horizontalAccuracy > TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS
                || decided) {
            // Ignore this point if the GPS is not accurate enough or
            // trip validity has already been decided
            return validResult;
        }

        durationMs = gps.timestamp - startTimestamp;

        if (gps.estimatedSpeed >= TripConstants.VALID_SPEED_THRESHOLD) {
            // Increment valid GPS count
            validGpsCount++;
        }

        // lastGps is set only once. maxDisplacement is therefore the farthest distance from the
        // first accepted point, not the sum of distances between points.
        if (lastGps == null) {
            // First GPS
            lastGps = gps;
            maxDisplacement = 0;
        } else {
            // Update Maximum Displacement
            double distance = GeoMath.haversineDistance(
                    lastGps.latitude,
                    lastGps.longitude,
                    gps.latitude,
                    gps.longitude);
            maxDisplacement = Math.max(maxDisplacement, distance);
        }

        // After this the result is frozen because decided stays true until reset(). Before it,
        // null is returned.
        if (durationMs >= TripConstants.TRIP_VALID_RESULT_TIMESTAMP_THRESHOLD_MS) {
            // Time threshold has been met to decide trip validity
            validResult = checkValid();
            decided = true;
        }

        return validResult;
    }

    public void reset() {
        startTimestamp = -1;
        validGpsCount = 0;
        lastGps = null;
        maxDisplacement = 0;
        durationMs = 0;
        decided = false;
        validResult = null;
    }
}
