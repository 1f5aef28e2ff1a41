/*
 * Stores feedback on one trip as a record with a fixed 28-byte upload size.
 */
package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.internal.Record;
import com.gallevo.sdk.internal.TransportationMode;
import com.gallevo.sdk.internal.TravelerMode;

public class TripFeedback extends Record {
    private static final String LOG_TAG = "TripFeedback";

    public long tripTimestamp;
    public boolean falseTrip;
    public TransportationMode transportationMode;
    public TravelerMode travelerMode;

    @Override
    public String toString() {
        String ret = tripTimestamp + " - " + transportationMode;
        // With no traveler mode, timestamp 7 prints as "7 - " plus the transport mode; falseTrip
        // never appears.
        if(travelerMode != null) {
            ret += "/" + travelerMode;
        }
        return ret;
    }

    @Override
    public int uploadSizeBytes() {
        return 28;
    }
}
