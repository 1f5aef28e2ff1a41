package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

/**
 * Wire code of each kind of uploaded data (thrift i32 in DataRecord and the upload configs).
 * HighFreqGps travels as GPS.
 */
public enum DataPointType implements ValueProvider {
    GPS(1),
    Motion(2),
    Trip(3),
    TripSummary(4),
    Event(5),
    TripTrail(6),
    TripInsight(7),
    RecognizedActivity(8),
    Driver(9),
    PhoneScreenTap(10),
    InsurancePeriodEvent(11),
    EventFeedback(12),
    TripFeedback(13),
    GeoFence(14),
    AccidentSummary(15),
    AccidentMotion(16),
    AccidentRawAccelerometer(17),
    Barometer(18),
    DetectorInfo(19),
    SpeedLimitDataPoint(20),
    GPSDerivedFeature(21),
    PartialTrip(22),
    TripAdditionalInfo(23),
    ClientSnapshot(24),
    SpeedLimitQueryPoint(25);

    public final int value;

    DataPointType(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return value;
    }

    /**
     * Any code not listed returns null.
     */
    @Nullable
    public static DataPointType fromValue(int value) {
        for (DataPointType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
