/*
 * Builds and recognises the broadcast intents the SDK uses for drive events, and turns a drive-end
 * or drive-analyzed intent into a public DriveInfo. The trip travels as a parcelable under the
 * "data" extra together with the driver id. fillDriveInfo reads both back, opens that driver's
 * CentralDataStore and builds a TripSummary through TripUtil. It then maps the summary's trip,
 * trail, events and insight onto DriveInfo fields.
 */
package com.gallevo.sdk.internal;

import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.LocationPointWithTimestamp;
import com.gallevo.sdk.PhonePosition;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoUserMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DriveIntents {
    public static final String DRIVE_START_INTENT = "com.gallevo.sdk.drive_start";
    public static final String DRIVE_END_INTENT = "com.gallevo.sdk.drive_end";
    public static final String DRIVE_RESUME_INTENT = "com.gallevo.sdk.drive_resume";
    public static final String DRIVE_ANALYZED_INTENT = "com.gallevo.sdk.drive_analyzed";
    public static final String ACCIDENT_INTENT = "com.gallevo.sdk.accident";
    /**
     * Extra key shared by the drive-end and accident intents for their parcelable payload.
     */
    private static final String GALLEVO_DATA_EXTRA = "data";
    public static final String SETTINGS_INTENT = "com.gallevo.sdk.settings";
    public static final String DRIVER_ID_EXTRA = "driver_id";

    /**
     * Stores the trip and driver id under the same extra keys that fillDriveInfo reads, so the two
     * must stay in sync.
     */
    public static Intent createDriveEndIntent(Trip trip, String driverId) {
        Intent intent = new Intent(DRIVE_END_INTENT);
        intent.putExtra(GALLEVO_DATA_EXTRA, trip);
        intent.putExtra(DRIVER_ID_EXTRA, driverId);
        return intent;
    }

    /**
     * Each is-check compares only the action string; a null action gives false because equals is
     * called on the constant.
     */
    public static boolean isDriveStartIntent(Intent intent) {
        return DRIVE_START_INTENT.equals(intent.getAction());
    }

    public static boolean isDriveEndIntent(Intent intent) {
        return DRIVE_END_INTENT.equals(intent.getAction());
    }

    public static boolean isDriveAnalyzedIntent(Intent intent) {
        return DRIVE_ANALYZED_INTENT.equals(intent.getAction());
    }

    public static boolean isDriveResumeIntent(Intent intent) {
        return DRIVE_RESUME_INTENT.equals(intent.getAction());
    }

    public static boolean isAccidentIntent(Intent intent) {
        return ACCIDENT_INTENT.equals(intent.getAction());
    }

    public static boolean isSettingsIntent(Intent intent) {
        return SETTINGS_INTENT.equals(intent.getAction());
    }

    /**
     * Accident intents carry only the AccidentInfo; no driver id extra is added.
     */
    public static Intent createAccidentIntent(AccidentInfo accidentInfo) {
        Intent intent = new Intent(ACCIDENT_INTENT);
        intent.putExtra(GALLEVO_DATA_EXTRA, accidentInfo);
        return intent;
    }

    /**
     * Returns false, leaving driveInfo untouched, for any other action or when no data store
     * exists for the intent's driver id; returns true once every field is set. Exceptions from
     * building the summary propagate, but the store is still released.
     */
    public static boolean fillDriveInfo(Intent intent, DriveInfo driveInfo) {
        if (!DriveIntents.isDriveEndIntent(intent) && !DriveIntents.isDriveAnalyzedIntent(intent)) {
            return false;
        }
        // Missing extras come back as null; a null driver id is still passed to
        // CentralDataStore.forDriver.
        Trip trip = intent.getParcelableExtra(DriveIntents.GALLEVO_DATA_EXTRA);
        String driverId = intent.getStringExtra(DriveIntents.DRIVER_ID_EXTRA);
        CentralDataStore dataStore = CentralDataStore.forDriver(driverId);
        if (dataStore == null) {
            return false;
        }
        boolean wasDriveInfoFilled = false;
        try {
            SdkStateGuard.checkLooper(Looper.getMainLooper());
            // Marks the store as in use while it is read; the finally block releases it on every
            // exit path.
            dataStore.inUse = true;
            TripSummary summary = TripUtil.buildTripSummary(trip, dataStore);
            Trip t = summary.trip;

            // The drive id is the trip start timestamp as a decimal string, e.g. 1500000000000
            // becomes "1500000000000".
            driveInfo.driveId = Long.valueOf(t.timestamp).toString();
            driveInfo.startTimeMillis = t.timestamp;
            driveInfo.endTimeMillis = t.timestampEnd;
            driveInfo.trackingId = TripUtil.emptyToNull(t.trackingId);
            driveInfo.sessionId = TripUtil.emptyToNull(t.sessionId);

            // Validity is checked first, so an invalid bicycle trip is INVALID; Bicycle and
            // Transit become NON_DRIVING and every other type, Passenger included, counts as
            // DRIVE.
            if (!t.isValid) {
                driveInfo.driveType = GallevoDriveType.INVALID;
            } else if (t.tripTypeV2 == TripType.Bicycle || t.tripTypeV2 == TripType.Transit) {
                driveInfo.driveType = GallevoDriveType.NON_DRIVING;
            } else {
                driveInfo.driveType = GallevoDriveType.DRIVE;
            }

            // Set user mode
            if (t.tripTypeV2 == TripType.Driver) {
                driveInfo.userMode = GallevoUserMode.DRIVER;
            } else if (t.tripTypeV2 == TripType.Passenger) {
                driveInfo.userMode = GallevoUserMode.PASSENGER;
            } else {
                driveInfo.userMode = null;
            }

            // Set phone position
            if (t.phonePosition == PhonePositionType.Mount) {
                driveInfo.phonePosition = PhonePosition.MOUNT;
            } else {
                driveInfo.phonePosition = PhonePosition.UNKNOWN;
            }

            driveInfo.insurancePeriod = TripUtil.toInsurancePeriod(t.insurancePeriod);
            // Distance, speeds and waypoints are only set for drives that are not INVALID.
            if (driveInfo.driveType != GallevoDriveType.INVALID) {
                driveInfo.distanceMeters = t.distance;
                driveInfo.averageSpeed = t.averageSpeed;
                driveInfo.maxSpeed = t.maxSpeed;
                List<TripTrail> tripTrail = summary.tripTrail;
                List<Event> events = summary.events;
                // Parse the trip trail data and populate locations on map.
                List<LocationPointWithTimestamp> waypoints = new ArrayList<LocationPointWithTimestamp>();
                for (TripTrail point : tripTrail) {
                    waypoints.add(new LocationPointWithTimestamp(
                            new LocationPoint(point.latitude, point.longitude), point.timestamp));
                }

                // Each production event adds two waypoints, its start and end positions;
                // non-production events are skipped here and below.
                for (Event event : events) {
                    if (!event.prod) {
                        continue;
                    }

                    waypoints.add(new LocationPointWithTimestamp(
                            new LocationPoint(event.latitudeStart, event.longitudeStart),
                            event.timestamp));
                    waypoints.add(new LocationPointWithTimestamp(
                            new LocationPoint(event.latitudeEnd, event.longitudeEnd),
                            event.timestampEnd));
                }
                // Trail points and event endpoints were appended in two separate passes, so the
                // combined list is sorted with TimestampComparator to interleave them.
                Collections.sort(waypoints, new TimestampComparator());
                driveInfo.waypoints = waypoints;

                // Events, ratings and score are filled only for DRIVE, not for NON_DRIVING trips.
                if (driveInfo.driveType == GallevoDriveType.DRIVE) {
                    for (Event event : summary.events) {
                        if (!event.prod) {
                            continue;
                        }
                        GallevoEvent ev = PublicApiUtils.toGallevoEvent(event);
                        // Events that PublicApiUtils cannot map to a public GallevoEvent are left
                        // out.
                        if (ev != null) {
                            driveInfo.events.add(ev);
                        }
                    }
                    TripInsight tripInsight = summary.tripInsight;
                    if (tripInsight != null) {
                        driveInfo.eventRatings.aggressiveAccelerationRating =
                                EventTypeChecker.toGallevoStarRating(tripInsight.rapidAccelerationRating);
                        driveInfo.eventRatings.hardBrakeRating =
                                EventTypeChecker.toGallevoStarRating(tripInsight.hardBrakeRating);
                        driveInfo.eventRatings.hardTurnRating =
                                EventTypeChecker.toGallevoStarRating(tripInsight.hardTurnRating);
                        driveInfo.eventRatings.speedingRating =
                                EventTypeChecker.toGallevoStarRating(tripInsight.overSpeedingRating);
                        driveInfo.eventRatings.phoneHandlingRating =
                                EventTypeChecker.toGallevoStarRating(tripInsight.phoneUseRating);
                    }

                    // A stored score is scaled by 100 and rounded, e.g. 0.874 gives 87; a missing
                    // insight or a negative score gives -1.
                    driveInfo.score.gallevoScore = tripInsight != null && tripInsight.gallevoScore >= 0
                            ? (int) Math.round(tripInsight.gallevoScore * 100) : -1;
                }

            }
            // Reached only when nothing above threw.
            wasDriveInfoFilled = true;
        } finally {
            dataStore.release();
        }
        return wasDriveInfoFilled;
    }
}
