/*
 * Receives callbacks from the native trip processor and turns them into stored records. Events
 * become Event rows, with an accident ID added for accidents and a flush after each one. Trail
 * points become TripTrail rows, and walking start and stop update the EventRecorder. Every
 * callback is ignored while the EventRecorder reports no active trip. eventRecorder is not set in
 * the constructor and must be assigned before the first callback arrives.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.swig.CEvent;
import com.gallevo.sdk.swig.CTripProcessor;
import com.gallevo.sdk.swig.CTripTrailPoint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class TripProcessorCallback extends CTripProcessor.Callback {

    CentralDataStore dataStore;

    /**
     * Latest known event time per detector ID. It may be null, in which case no events are dropped
     * as old; saveEvent reads it but never updates it.
     */
    HashMap<String, Long> lastEventTimes;

    /**
     * Holds the active-trip flag, the detector prod values, the notifier and the trip start time.
     */
    EventRecorder eventRecorder;

    TripProcessorCallback(CentralDataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Appends accidentId json field to the given accident json
     */
    private static Event appendAccidentId(Event accidentEvent) {
        // Parses the event's data as JSON and adds an accidentId built from the event timestamp
        // and the driver ID. It then rebuilds the event from a copy of the original builder.
        try {
            JSONObject jsonObject = new JSONObject(accidentEvent.data);
            jsonObject.put("accidentId", EventTypeChecker
                    .createId(
                            accidentEvent.timestamp,
                            GallevoCore.getInstance()
                                    .getSettingsStore()
                                    .getDriverId()
                    ));
            Event.EventBuilder newBuilder = new Event.EventBuilder(accidentEvent);
            newBuilder.data = jsonObject.toString();
            return newBuilder.buildEvent();
        } catch (JSONException e) {
            DebugLogger.debugTagged("JTripProcessorCallback",
                    "appendAccidentIdToEvent",
                    "Cannot add accidentId, error in event data json parsing");
            // Return the same input object
            return accidentEvent;
        }
    }

    /**
     * Logs an error message.
     */
    private static void logError(final String errorMessage) {
        DebugLogger.debugTagged("JTripProcessorCallback", "maybeLogError", errorMessage);
    }

    @Override
    public final void saveEvent(CEvent event) {
        if (!eventRecorder.hasActiveTrip) {
            logError("Event callback without any active trip");
            return;
        }

        if (lastEventTimes != null) {
            // An event is dropped when its detector's recorded time is at or after the event's
            // timestamp. For example, with a recorded 1000, an event at 1000 is dropped and one at
            // 1001 is kept.
            String eventDetectorId = event.getEventDetectorId();
            if (lastEventTimes.containsKey(eventDetectorId) &&
                    lastEventTimes.get(eventDetectorId) >= event.getTimestamp()) {
                // do not store events that are old
                return;
            }
        }

        EventType type = EventTypeChecker.fromCEventType(event.getEventType());
        String eventDetectorId = event.getEventDetectorId();
        boolean isProd;
        // NearAccident events are never marked as prod. A detector missing from the prod map is
        // logged and treated as non-prod.
        if (type != EventType.NearAccident) {
            if (!eventRecorder.detectorProdValues.containsKey(eventDetectorId)) {
                EventRecorder.logError("Cannot find prod value for the detector id: "
                        .concat(String.valueOf(eventDetectorId)));
                isProd = false;
            } else {
                isProd = eventRecorder.detectorProdValues.get(eventDetectorId).booleanValue();
            }
        } else {
            isProd = false;
        }
        Event.EventBuilder builder = new Event.EventBuilder(type,
                eventDetectorId,
                event.getTimestamp(),
                isProd);
        builder.data = event.getData();
        builder.severity = event.getSeverity().swigValue();
        // Start and end coordinates come straight from the native event, and timestampEnd is set
        // after them.
        Event.EventBuilder locatedBuilder = builder.setStartLocation(event.getLatitudeStart(),
                event.getLongitudeStart())
                .setEndLocation(event.getLatitudeEnd(),
                event.getLongitudeEnd());
        locatedBuilder.timestampEnd = event.getTimestampEnd();
        Event newEvent = locatedBuilder.buildEvent();
        // The accident ID is added before saving, so the stored event and the dispatched one both
        // carry it.
        if (newEvent.eventType == EventType.Accident) {
            newEvent = appendAccidentId(newEvent);
        }

        dataStore.save(newEvent);
        // The store is flushed after every stored event.
        dataStore.flush(true);

        // Only prod events and accidents reach the notifier. Non-prod events are still saved.
        if (EventTypeChecker.isProdEvent(newEvent) ||
                newEvent.eventType == EventType.Accident) {
            eventRecorder.eventNotifier.dispatch(newEvent, eventRecorder.tripStartTimestamp);
        }
    }

    @Override
    public final void saveTripTrailPoint(CTripTrailPoint point) {
        if (!eventRecorder.hasActiveTrip) {
            logError("Trip trail callback without any active trip");
            return;
        }

        // Copies position, course, speed-limit mark and timestamp from the native point into a new
        // record. It is not flushed here, unlike saveEvent.
        TripTrail trail = new TripTrail();
        trail.latitude = point.getLatitude();
        trail.longitude = point.getLongitude();
        trail.course = point.getCourse();
        trail.isSpeedLimitPoint = point.getSpeedLimitMark();
        trail.timestamp = point.getTimestamp();
        dataStore.save(trail);
    }

    @Override
    public final void walkingDetected(long timestamp) {
        if (!eventRecorder.hasActiveTrip) {
            logError("Trip trail callback without any active trip");
            return;
        }

        // Only the walking flag on the recorder changes; the timestamp is not used.
        eventRecorder.setWalking(true);
    }

    @Override
    public final void walkingStopped(long timestamp) {
        if (!eventRecorder.hasActiveTrip) {
            logError("Trip trail callback without any active trip");
            return;
        }

        // Clears the same flag that walkingDetected sets; the timestamp is not used.
        eventRecorder.setWalking(false);
    }
}
