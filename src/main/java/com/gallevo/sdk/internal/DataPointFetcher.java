/*
 * Reads stored records for upload, chosen by DataPointType. Trip types become TripSummary objects
 * built from analyzed trips. GPS can be swapped for HighFreqGps when the high-frequency setting is
 * on, and other types map to their record class through DataPointTypes. fetchDataPoints reads one
 * watermark-to-timestamp window with a point cap, while fetchDataPointsFor reads several time
 * ranges under one shared cap; both go through the shared CentralDataStore and take their switches
 * from DetectionSettings.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataPointFetcher {

    private final CentralDataStore dataStore;
    private final DetectionSettings sdkSettings;

    public DataPointFetcher(CentralDataStore dataStore,
                     DetectionSettings sdkSettings) {
        this.dataStore = dataStore;
        this.sdkSettings = sdkSettings;
    }

    /**
     * Only GPS is ever swapped. A null enabled flag fails the identity comparison with
     * Boolean.TRUE and counts as off.
     */
    private boolean isHighFreqGpsEnabled(DataPointType type) {
        return type == DataPointType.GPS &&
                sdkSettings.highFreqSettings.enabled == Boolean.TRUE;
    }

    public final List<? extends Record> fetchDataPoints(
            DataPointType type,
            long watermark,
            long timestamp,
            int maxPoints) {
        // Both trip types yield TripSummary records. The loop stops at the first trip that is not
        // ANALYZED, so the result never skips past an unanalyzed trip; it holds only the analyzed
        // trips in front of it, in store order.
        if ((type == DataPointType.TripSummary) || (type == DataPointType.Trip)) {
            List<Record> tripSummaries = new ArrayList<Record>();
            for (Trip trip : dataStore.getTrips(watermark, timestamp, maxPoints)) {
                if (trip.state == Trip.State.ANALYZED) {
                    TripSummary tripSummary = TripUtil.buildTripSummary(trip, dataStore);
                    // Every summary is stamped with the current device and experiment settings,
                    // not with the values in force when the trip was recorded.
                    tripSummary.summaryOnly = sdkSettings.deviceSettings.summaryOnly;
                    tripSummary.experimentId = sdkSettings.experimentId;
                    tripSummaries.add(tripSummary);
                } else {
                    break;
                }
            }
            return tripSummaries;
        } else if (isHighFreqGpsEnabled(type)) {
            return dataStore.getRange(
                    HighFreqGps.class, watermark, timestamp, maxPoints);
        } else if (DataPointTypes.classOf(type) != null) {
            return dataStore.getRange(
                    DataPointTypes.classOf(type),
                    watermark,
                    timestamp,
                    maxPoints);
        } else if (type == DataPointType.GeoFence) {
            return Collections.emptyList();
        }
        new IllegalStateException(
                "Unable to fetch data points of unknown type: " + type.name()
        );
        // An unmapped type other than GeoFence is reported and yields an empty list, so the caller
        // carries on with nothing to upload for it.
        ErrorReporter.report();
        return Collections.emptyList();
    }

    public final List<? extends Record> fetchDataPointsFor(
            DataPointType type, @NonNull List<TimeRange> hotspots) {
        Class recordClass = DataPointTypes.classOf(type);
        // HighFreqGps replaces whatever class DataPointTypes gave for GPS, so this switch must
        // follow the lookup.
        if (isHighFreqGpsEnabled(type)) {
            recordClass = HighFreqGps.class;
        }
        if (recordClass != null)
        {
            List<Record> datapoints = new ArrayList<Record>();
            // One budget of 10000 records is shared by all ranges. For example, if the first range
            // returns 9000, the next may return at most 1000, and once the budget reaches zero the
            // remaining ranges are skipped.
            int limit = 10000;

            for (TimeRange timeRange : hotspots) {
                // Thread.interrupted() clears the interrupt flag while it checks it. Records
                // already gathered are dropped and an empty list is returned.
                if (Thread.interrupted()) {
                    return Collections.emptyList();
                }
                List<? extends Record> subset = dataStore
                        .getRange(recordClass, timeRange.start, timeRange.end, limit);
                datapoints.addAll(subset);
                limit -= subset.size();
                if (limit < 1) {
                    break;
                }
            }

            return datapoints;
        } else {
            return Collections.emptyList();
        }
    }
}
