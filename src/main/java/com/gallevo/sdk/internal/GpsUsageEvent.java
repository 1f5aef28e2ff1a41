package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

/**
 * How long GPS ran in one stage of a drive and how many points it gave, broadcast as
 * "gps_usage_event" for the GPS usage metric.
 */
public final class GpsUsageEvent extends AbstractParcelable {

    public enum Stage {
        inTrip,
        afterTripEnd
    }

    public Stage type;
    /** What started (or ended) the stage. */
    public String source;
    /** Duration of the stage in milliseconds. */
    public long duration;
    public int numPoints;

    public GpsUsageEvent() {
    }

    public static void record(Context context, Stage type, long duration, String source,
                              int numPoints) {
        GpsUsageEvent event = new GpsUsageEvent();
        event.type = type;
        event.source = source;
        event.duration = duration;
        event.numPoints = numPoints;

        Intent intent = new Intent("gps_usage_event");
        intent.putExtra("gps_usage_event", event);
        BroadcastSender.getInstance(context).sendBroadcast(intent);
    }
}
