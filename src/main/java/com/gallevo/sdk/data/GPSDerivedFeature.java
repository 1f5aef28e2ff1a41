/*
 * Record of GPS values derived from a fix: smoothed latitude and longitude, computed course and
 * raw speed, held in public mutable fields. equals and hashCode both work on the exact bit
 * patterns of these doubles, so the two stay consistent.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

public class GPSDerivedFeature extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "GPSDerivedFeature";

    public double smoothedLatitude;
    public double smoothedLongitude;
    public double computedCourse;
    public double rawSpeed;


    @Override
    public int uploadSizeBytes() {
        // Evaluates to a constant 40.
        return 4 * 10 * 1;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of any subclass never equals a
        // GPSDerivedFeature.
        if (object == null || GPSDerivedFeature.class != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }

        GPSDerivedFeature that = (GPSDerivedFeature) object;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // doubleToLongBits hashing below.
        if (Double.compare(that.smoothedLatitude, smoothedLatitude) != 0) {
            return false;
        }
        if (Double.compare(that.smoothedLongitude, smoothedLongitude) != 0) {
            return false;
        }
        if (Double.compare(that.computedCourse, computedCourse) != 0) {
            return false;
        }
        return Double.compare(that.rawSpeed, rawSpeed) == 0;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(smoothedLatitude);
        // Folds the high and low 32 bits of each double's bit pattern into one int before the
        // usual multiply-by-31 mixing.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(smoothedLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(computedCourse);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(rawSpeed);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
