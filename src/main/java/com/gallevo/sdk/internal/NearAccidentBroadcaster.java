/*
 * Broadcasts a near-accident Event through BroadcastSender, using the full event name as the
 * intent action.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Event;

/**
 * Near Accident Broadcast class.
 */
public final class NearAccidentBroadcaster {
    /**
     * Broadcast near accident event.
     */
    public static void broadcastNearAccident(Event event, long tripStartTimestamp,
                                             Context context) {
        // Any other event type is silently ignored.
        if (event.eventType == EventType.NearAccident) {
            Intent broadcastIntent =
                    new Intent(EventManager.getFullEventName(event.eventType));

            // Receivers get the event itself, the trip start time and the raw event data under
            // these three keys.
            broadcastIntent.putExtra("DATA_POINT_EXTRA_KEY", event);
            broadcastIntent.putExtra("EventTripStartTimestamp", tripStartTimestamp);
            broadcastIntent.putExtra("EVENT_DATA_EXTRA_KEY", event.data);
            BroadcastSender.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }
}
