package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

import java.util.List;

/**
 * What is uploaded right after an accident: the trip and its events up to the accident. It is
 * assembled on upload and never stored.
 */
public class AccidentSummary extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AccidentSummary";

    public Trip trip;
    public List<Event> events;

    public AccidentSummary() {}

    @Override
    public int uploadSizeBytes() {
        int size = (trip != null) ? trip.uploadSizeBytes() : 0;
        if (events != null) {
            for (Event event : events) {
                size += event.uploadSizeBytesForAccident();
            }
        }
        return size;
    }
}
