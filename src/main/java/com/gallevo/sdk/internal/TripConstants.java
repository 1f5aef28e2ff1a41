package com.gallevo.sdk.internal;

/**
 * This class contains constants related to trip validity.
 */
public class TripConstants {

    /**
     * GPS points with an estimated speed at or above this value count towards the valid GPS
     * count.
     */
    public static final double VALID_SPEED_THRESHOLD                = 7.5;
    /**
     * When the valid GPS count is insufficient, Maximum Displacement (meters) must exceed this
     * value for the trip to be considered valid
     */
    public static final double MIN_VALID_DISPLACEMENT_METERS        = 200.0;
    /**
     * Number of points that must have estimated speed >= <code>VALID_SPEED_THRESHOLD</code>
     * for the trip to be considered valid
     */
    public static final int    VALID_GPS_COUNT_THRESHOLD            = 5;
    /**
     * Seconds per meter of maximum displacement used to compute the expected trip time
     */
    public static final double AVERAGE_TIME_PER_METER_SECONDS       = 35.6;
    /**
     * Seconds subtracted when computing the expected trip time
     */
    public static final double AVERAGE_TIME_CONSTANT                = 7000;
    /**
     * static invalid threshold of the overall displacement on the trip.
     */
    public static final double MAX_INVALID_DISPLACEMENT_METERS      = 50;
    /**
     * Time in milliseconds from trip started timestamp after which we want to decide trip validity
     */
    public static final long   TRIP_VALID_RESULT_TIMESTAMP_THRESHOLD_MS = 8 * 60 * 1000;

    /**
     * GPS accuracy threshold above which a GPS point is ignored
     * Units in meters
     */
    public static final double GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS = 65.0;
}
