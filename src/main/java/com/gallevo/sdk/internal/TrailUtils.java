package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.TripTrail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prepares a trip's trail for the speed limit query.
 */
public final class TrailUtils {

    private static final Comparator<Record> BY_TIME = new Comparator<Record>() {
        @Override
        public int compare(Record first, Record second) {
            return Long.compare(first.timestamp, second.timestamp);
        }
    };

    private TrailUtils() {
    }

    /**
     * The trail points with a real position, in time order, one per timestamp.
     */
    public static List<TripTrail> sanitize(List<TripTrail> trails) {
        List<TripTrail> valid = new ArrayList<>(trails.size());
        for (TripTrail point : trails) {
            if (point != null && isValidPosition(point.latitude, point.longitude)) {
                valid.add(point);
            }
        }
        Collections.sort(valid, BY_TIME);
        List<TripTrail> result = new ArrayList<>(valid.size());
        for (TripTrail point : valid) {
            if (result.isEmpty() || result.get(result.size() - 1).timestamp != point.timestamp) {
                result.add(point);
            }
        }
        return result;
    }

    /**
     * The stored query points together with a query point for every trail point marked as a speed
     * limit point at a time no stored query point has, in time order.
     */
    public static List<SpeedLimitQueryPoint> merge(List<SpeedLimitQueryPoint> queryPoints,
                                                   List<TripTrail> trails) {
        List<SpeedLimitQueryPoint> merged = new ArrayList<>(queryPoints);
        Set<Long> times = new HashSet<>();
        for (SpeedLimitQueryPoint point : queryPoints) {
            times.add(point.timestamp);
        }
        for (TripTrail trail : trails) {
            if (trail.isSpeedLimitPoint && times.add(trail.timestamp)) {
                SpeedLimitQueryPoint point = new SpeedLimitQueryPoint();
                point.timestamp = trail.timestamp;
                point.latitude = trail.latitude;
                point.longitude = trail.longitude;
                point.course = trail.course;
                merged.add(point);
            }
        }
        Collections.sort(merged, BY_TIME);
        return merged;
    }

    private static boolean isValidPosition(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                && !(latitude == 0 && longitude == 0);
    }
}
