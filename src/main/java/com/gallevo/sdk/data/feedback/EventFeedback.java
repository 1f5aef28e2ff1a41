/*
 * Stores feedback on one trip event as a record with a fixed 32-byte upload size.
 */
package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.internal.EventType;
import com.gallevo.sdk.internal.Record;

public class EventFeedback extends Record {
    private static final String LOG_TAG = "EventFeedback";

    public long tripTimestamp;
    public long eventTimestamp;
    public EventType eventType;
    public boolean falseEvent;

    @Override
    public String toString() {
        // Timestamps 5 and 2 give "5@2 " followed by the event type and the falseEvent flag.
        return eventTimestamp + "@" + tripTimestamp + " " + eventType + " " +
                falseEvent;
    }

    @Override
    public int uploadSizeBytes() {
        return 32;
    }
}
