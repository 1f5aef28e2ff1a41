package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Period;
import com.gallevo.sdk.internal.PhonePositionType;
import com.gallevo.sdk.internal.Record;
import com.gallevo.sdk.internal.TripSource;
import com.gallevo.sdk.internal.TripType;

/**
 * One drive, from timestamp (start) to timestampEnd. Fields are public and mutable: the tracker
 * fills them while the drive runs and the post-trip analysis updates the stored row (same
 * timestamp) afterwards.
 */
public class Trip extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "Trip";

    /**
     * A trip without a state has not been analyzed yet.
     */
    public enum State {
        ANALYZED
    }

    public long timestampEnd;
    public boolean isValid;
    public State state;

    public String trackingId, sessionId;
    public String buildNumber, deviceMode, deviceType, deviceVersion, countryCode;
    public String tripEndReason;

    public Period insurancePeriod;
    public TripSource tripStartReason;
    public TripType tripTypeV2;
    public PhonePositionType phonePosition;

    public int accelerometerFrequency, maxIdleTimeSeconds, playServicesVersion;
    public int numLeftTurns, numRightTurns;
    public int version;

    public double minDriveSpeedMPS;
    public double driveTime, distance, averageSpeed, maxSpeed;
    public double pgrDistance, mountFraction;
    public long nonIdleTimeMillis;

    public Trip() {}

    /**
     * Every start other than a manual one counts as automatic.
     */
    public boolean isAutoStart() {
        return tripStartReason != TripSource.Manual;
    }

    @Override
    public int uploadSizeBytes() {
        return 400;
    }
}
