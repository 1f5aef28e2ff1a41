/*
 * Plain data holder for a finished drive. events, eventRatings and score start as empty objects so
 * callers can fill them in without null checks.
 */
package com.gallevo.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A finished drive as reported to the app.
 */
public final class DriveInfo {
    public String driveId;
    public long startTimeMillis;
    public long endTimeMillis;
    public String trackingId;
    public String sessionId;
    public GallevoDriveType driveType;
    public GallevoUserMode userMode;
    public PhonePosition phonePosition;
    public GallevoInsurancePeriod insurancePeriod;
    public double distanceMeters;
    public double averageSpeed;
    public double maxSpeed;
    /**
     * Unlike the fields below, waypoints has no initial value and stays null until it is assigned.
     */
    public List<LocationPointWithTimestamp> waypoints;
    public List<GallevoEvent> events = new ArrayList<GallevoEvent>();
    public EventRatings eventRatings = new EventRatings();
    public Score score = new Score();

    public static final class EventRatings {
        /**
         * Each rating is null until set.
         */
        public GallevoStarRating aggressiveAccelerationRating;
        public GallevoStarRating hardBrakeRating;
        public GallevoStarRating hardTurnRating;
        public GallevoStarRating speedingRating;
        public GallevoStarRating phoneHandlingRating;
    }

    /**
     * gallevoScore is 0 to 100, or -1 when the drive has no score.
     */
    public static final class Score {
        /**
         * Defaults to 0, which reads as a real score, so a drive without a score must be given -1
         * explicitly.
         */
        public int gallevoScore;
    }
}
