/*
 * Record that marks an insurance period event: which period it concerns, the event type and when
 * it happened. It is mutable, with public fields and two getters, and equality requires the same
 * period and event type references and the same timestamp.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Period;
import com.gallevo.sdk.internal.PeriodEventType;
import com.gallevo.sdk.internal.Record;

public class InsurancePeriodEvent extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "InsurancePeriodEvent";

    public Period period;
    public PeriodEventType eventType;

    /**
     * Leaves period and eventType null and timestamp at Record's default.
     */
    public InsurancePeriodEvent() {}

    public InsurancePeriodEvent(Period period, long timestamp, PeriodEventType eventType) {
        this.period = period;
        this.timestamp = timestamp;
        this.eventType = eventType;
    }

    @Override
    public int uploadSizeBytes() {
        // Fixed per-record upload estimate of 20 bytes.
        return 20;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Exact class check, so subclasses never compare equal to this type.
        if (object == null || InsurancePeriodEvent.class != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }

        InsurancePeriodEvent that = (InsurancePeriodEvent) object;

        // Checks timestamp here on top of super.equals. hashCode leaves timestamp to
        // super.hashCode, which keeps equal objects hashing alike.
        if (timestamp != that.timestamp) {
            return false;
        }
        if (eventType != that.eventType) {
            return false;
        }
        // Reference comparison, so equal periods held as different instances do not match.
        return period == that.period;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
        result = 31 * result + (period != null ? period.hashCode() : 0);
        return result;
    }

    public PeriodEventType getEventType() {
        return eventType;
    }

    public Period getPeriod() {
        return period;
    }
}
