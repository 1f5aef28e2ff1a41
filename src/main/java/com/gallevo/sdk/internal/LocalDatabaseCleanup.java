package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The retention rules of the store: which time ranges of each data class may be deleted.
 */
public final class LocalDatabaseCleanup {
    final Context context;
    final CentralDataStore dataStore;

    public LocalDatabaseCleanup(Context context, CentralDataStore dataStore) {
        this.context = context;
        this.dataStore = dataStore;
    }

    /**
     * The last millisecond that may be deleted: just before the start of the oldest valid trip
     * that is not analyzed yet, whose raw data must be kept for the analysis. -1 when every trip
     * is analyzed (no limit).
     */
    public long getCutoffTimestamp(List<Trip> validTrips) {
        long cutoff = -1L;
        for (Trip trip : validTrips) {
            if (trip.state != Trip.State.ANALYZED && (cutoff == -1L || trip.timestamp < cutoff)) {
                cutoff = trip.timestamp;
            }
        }
        return cutoff == -1L ? -1L : cutoff - 1L;
    }

    /**
     * Data of the class may be deleted up to the end of the last valid trip that ended more than
     * the class's trip data retention ago, but not after the cutoff (-1 = none). -1 when no
     * trip ended that long ago.
     */
    public static long getCleanupTimestamp(List<Trip> validTrips, RetentionConfig config,
                                           Class klass, long cutoff) {
        long limit = Clock.getTimestamp()
                - TimeUnit.HOURS.toMillis(getTripDataRetentionHours(config, klass));
        long cleanupTimestamp = -1L;
        for (Trip trip : validTrips) {
            if (trip.timestampEnd < limit && trip.timestampEnd > cleanupTimestamp) {
                cleanupTimestamp = trip.timestampEnd;
            }
        }
        if (cutoff != -1L) {
            cleanupTimestamp = Math.min(cleanupTimestamp, cutoff);
        }
        return cleanupTimestamp;
    }

    /**
     * How long data of the class outside trips is kept: the days of the class's cleanup config,
     * else the config's default.
     */
    public static long getRetentionMillis(RetentionConfig config, Class klass) {
        DataTypeCleanupConfig classConfig = getClassConfig(config, klass);
        Short days = (classConfig != null && classConfig.maxNonTripRetentionDays != null)
                ? classConfig.maxNonTripRetentionDays : config.maxNonTripRetentionDays;
        return TimeUnit.DAYS.toMillis(days);
    }

    private static long getTripDataRetentionHours(RetentionConfig config, Class klass) {
        DataTypeCleanupConfig classConfig = getClassConfig(config, klass);
        return (classConfig != null && classConfig.maxTripDataRetentionHours != null)
                ? classConfig.maxTripDataRetentionHours : config.maxTripDataRetentionHours;
    }

    private static DataTypeCleanupConfig getClassConfig(RetentionConfig config, Class klass) {
        DataPointType type = DataPointTypes.typeOf(klass);
        if (type == null || config.dataTypeCleanupConfigs == null) {
            return null;
        }
        for (DataTypeCleanupConfig classConfig : config.dataTypeCleanupConfigs) {
            if (classConfig.dataType == type) {
                return classConfig;
            }
        }
        return null;
    }

    /**
     * The gaps between the valid trips (sorted by start) that lie before now - retention, clipped
     * to end at the cutoff (-1 = none). Data in them belongs to no trip and has expired.
     */
    public static List<TimeRange> getDeletableRanges(List<Trip> validTrips, long cutoff, long now,
                                                     long retentionMillis) {
        long limit = now - retentionMillis;
        if (cutoff != -1L) {
            limit = Math.min(limit, cutoff);
        }
        List<TimeRange> ranges = new ArrayList<TimeRange>();
        long gapStart = 0L;
        for (Trip trip : validTrips) {
            if (gapStart > limit) {
                break;
            }
            long gapEnd = Math.min(trip.timestamp - 1L, limit);
            if (gapEnd >= gapStart) {
                ranges.add(new TimeRange(gapStart, gapEnd));
            }
            gapStart = Math.max(gapStart, trip.timestampEnd + 1L);
        }
        if (gapStart <= limit) {
            ranges.add(new TimeRange(gapStart, limit));
        }
        return ranges;
    }
}
