/*
 * Immutable event record holding type, detector id, start and end times, start and end
 * coordinates, severity, a data string and a production flag. Event's constructor is private, so
 * instances come from EventBuilder: callers fill its public fields directly or through its
 * constructors and chaining setters, then buildEvent() passes them all to the constructor. A
 * builder seeded from an existing Event lets callers derive a changed copy without mutating the
 * original.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Keep;

import com.gallevo.sdk.internal.EventType;
import com.gallevo.sdk.internal.Record;
import com.gallevo.sdk.internal.RecordBuilder;

public class Event extends Record {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "Event";

    /**
     * Always null, since the final field is initialized inline and no constructor assigns it.
     */
    @Deprecated
    public final String message = null;

    public final boolean prod;
    public final int severity;
    public final String eventDetectorId, data;
    public final long timestampEnd;
    public final EventType eventType;
    public final double latitudeStart, longitudeStart;
    public final double latitudeEnd, longitudeEnd;

    /**
     * Fields left unset keep Java defaults: severity 0, data null and all coordinates 0.0.
     */
    public static class EventBuilder extends RecordBuilder {
        public boolean prod;
        public int severity;
        public String eventDetectorId, data;
        public long timestamp;
        public long timestampEnd;
        public EventType eventType;
        public double latitudeStart, longitudeStart;
        public double latitudeEnd, longitudeEnd;

        public EventBuilder() {}

        /**
         * timestampEnd is set equal to timestamp, so a new event starts as a zero-length span
         * until timestampEnd is changed.
         */
        public EventBuilder(EventType eventType, String eventDetectorId, long timestamp,
                            boolean isProd) {
            this.eventType = eventType;
            this.eventDetectorId = eventDetectorId;
            this.timestampEnd = timestamp;
            this.timestamp = timestamp;
            this.prod = isProd;
        }

        /**
         * Copies every field the builder holds, so build() on an untouched copy yields an Event
         * whose fields all match the source.
         */
        public EventBuilder(Event event) {
            this.data = event.data;
            this.eventType = event.eventType;
            this.eventDetectorId = event.eventDetectorId;
            this.latitudeStart = event.latitudeStart;
            this.longitudeStart = event.longitudeStart;
            this.latitudeEnd = event.latitudeEnd;
            this.longitudeEnd = event.longitudeEnd;
            this.prod = event.prod;
            this.severity = event.severity;
            this.timestamp = event.timestamp;
            this.timestampEnd = event.timestampEnd;
        }

        /**
         * Sets the start location of the event.
         */
        public final EventBuilder setStartLocation(double latitude, double longitude) {
            this.latitudeStart = latitude;
            this.longitudeStart = longitude;
            return this;
        }

        /**
         * Sets the end location of the event.
         */
        public final EventBuilder setEndLocation(double latitude, double longitude) {
            this.latitudeEnd = latitude;
            this.longitudeEnd = longitude;
            return this;
        }

        @Override
        public final Record build() {
            return buildEvent();
        }

        public final Event buildEvent() {
            return new Event(eventType, eventDetectorId, timestamp, timestampEnd,
                    prod, severity, data, latitudeStart, longitudeStart,
                    latitudeEnd, longitudeEnd);
        }
    }

    @Keep
    static public Class<?> getBuilderClass() {
        return EventBuilder.class;
    }

    private Event(EventType eventType, String eventDetectorId,
                 long timestamp, long timestampEnd, boolean prod, int severity,
                 String data, double latitudeStart, double longitudeStart,
                 double latitudeEnd, double longitudeEnd) {
        this.eventType = eventType;
        this.eventDetectorId = eventDetectorId;
        this.timestamp = timestamp;
        this.timestampEnd = timestampEnd;
        this.prod = prod;
        this.severity = severity;
        this.data = data;
        this.latitudeStart = latitudeStart;
        this.longitudeStart = longitudeStart;
        this.latitudeEnd = latitudeEnd;
        this.longitudeEnd = longitudeEnd;
    }

    @Override
    public int uploadSizeBytes() {
        return 184;
    }

    /**
     * A separate fixed estimate that does not override uploadSizeBytes; callers must choose it
     * explicitly.
     */
    public int uploadSizeBytesForAccident() {
        return 1500;
    }
}
