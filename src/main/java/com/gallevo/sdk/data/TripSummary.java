package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

import java.util.List;

/**
 * What is uploaded for one analyzed trip: the trip with its events, trail, insight, speed-limit
 * data and detectors. It is assembled on upload and never stored.
 */
public class TripSummary extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "TripSummary";

    private static final int MAX_EVENTS_TO_UPLOAD = 500;
    private static final int MAX_TRIP_TRAILS_TO_UPLOAD = 2000;

    public Trip trip;
    public int tripSummaryVersion;
    public List<Event> events;
    public List<TripTrail> tripTrail;
    public TripInsight tripInsight;
    public byte[] speedLimitData;
    public List<DetectorInfo> prodDetectors, nonProdDetectors;
    public Boolean summaryOnly;
    public String experimentId;

    public TripSummary() {}

    public int getMaxNumEventsToUpload() {
        return MAX_EVENTS_TO_UPLOAD;
    }

    public int getMaxNumTripTrailsToUpload() {
        return MAX_TRIP_TRAILS_TO_UPLOAD;
    }

    /**
     * Whether records of the class travel inside a trip summary rather than on their own.
     */
    public static boolean isPartOfTripSummary(Class<?> klass) {
        return klass == Trip.class || klass == Event.class || klass == TripTrail.class
                || klass == TripInsight.class || klass == SpeedLimitDataPoint.class
                || klass == DetectorInfo.class;
    }

    @Override
    public int uploadSizeBytes() {
        int size = (trip != null) ? trip.uploadSizeBytes() : 0;
        if (events != null) {
            for (Event event : events) {
                size += event.uploadSizeBytes();
            }
        }
        if (tripTrail != null && !tripTrail.isEmpty()) {
            size += tripTrail.size() * tripTrail.get(0).uploadSizeBytes();
        }
        if (tripInsight != null) {
            size += tripInsight.uploadSizeBytes();
        }
        if (speedLimitData != null) {
            // Sent as base64 text.
            size += (speedLimitData.length + 2) / 3 * 4;
        }
        return size;
    }
}
