/*
 * Collects helpers around recorded trips held in a CentralDataStore. buildTripSummary gathers a
 * trip's events, trail, insight, speed-limit data and detectors and trims them to a 192 KB upload
 * budget. Events take their share first, trail points are sampled from what remains and
 * speed-limit data is dropped if the total would reach the limit. getTripTrails extends the stored
 * trail with accurate GPS points at both ends and is reused for distance. Other helpers map stop
 * reasons and insurance periods, read country and auto-start settings, find phone taps and save or
 * score trips.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.gallevo.sdk.GallevoInsurancePeriod;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TripUtil {
    private static final int MAX_TRIP_SUMMARY_UPLOAD_SIZE = 192 * 1024; // 192 KB

    /**
     * Only the exact empty string becomes null; null and whitespace pass through unchanged.
     */
    public static String emptyToNull(String s) {
        return "".equals(s) ? null : s;
    }

    /**
     * Maps a stop reason name to its {@code TripStopReason}.
     *
     * @param reason reason string
     * @return stop reason, or null if the name is unknown
     */
    @Nullable
    public static TripStopReason parseStopReason(@NonNull String reason) {
        // Names must match exactly, case included; e.g. "manualstop" returns null.
        switch (reason) {
            case "ManualStart":
                return TripStopReason.ManualStart;
            case "ManualStop":
                return TripStopReason.ManualStop;
            case "Teardown":
                return TripStopReason.Teardown;
            case "AutoOff":
                return TripStopReason.AutoOff;
            case "WalkingDetector":
                return TripStopReason.WalkingDetector;
            case "FalseDetection":
                return TripStopReason.FalseDetection;
            case "LowDisplacement":
                return TripStopReason.LowDisplacement;
            case "WalkingActivity":
                return TripStopReason.WalkingActivity;
            case "DriveTimeout":
                return TripStopReason.DriveTimeout;
            case "InvalidTrip":
                return TripStopReason.InvalidTrip;
            case "PartialTrip":
                return TripStopReason.PartialTrip;
            default:
                return null;
        }
    }

    public static TripSummary buildTripSummary(final Trip trip, final CentralDataStore tripDb) {
        TripSummary tripSummary = new TripSummary();
        tripSummary.timestamp = trip.timestamp;
        tripSummary.trip = trip;
        tripSummary.tripSummaryVersion = trip.version;
        // Events, trail and detectors cover start through end, while the insight and speed-limit
        // point are looked up at the start timestamp alone, taking the first result.
        tripSummary.events = tripDb.getEvents(trip.timestamp, trip.timestampEnd, false);
        tripSummary.tripTrail = getTripTrails(tripDb, trip.timestamp, trip.timestampEnd);
        List<TripInsight> insights = tripDb.getTripInsights(trip.timestamp, trip.timestamp);
        tripSummary.tripInsight = insights.isEmpty() ? null : insights.get(0);
        List<SpeedLimitDataPoint> speeds = tripDb.getRange(SpeedLimitDataPoint.class, trip.timestamp, trip.timestamp, 1);
        tripSummary.speedLimitData = speeds.isEmpty() ? null : speeds.get(0).speedLimitData;

        List<DetectorInfo> detectorInfo = tripDb.getRange(DetectorInfo.class, trip.timestamp, trip.timestampEnd, -1);
        // The set removes duplicate detector records before they are split by isProd, so list
        // order follows the set's iteration, not the store's.
        Set<DetectorInfo> detectors = new HashSet<DetectorInfo>(detectorInfo);
        ArrayList<DetectorInfo> prodDetectors = new ArrayList<DetectorInfo>();
        ArrayList<DetectorInfo> nonProdDetectors = new ArrayList<DetectorInfo>();
        for (DetectorInfo info : detectors) {
            if (info.isProd) {
                prodDetectors.add(info);
            } else {
                nonProdDetectors.add(info);
            }
        }
        tripSummary.prodDetectors = prodDetectors;
        tripSummary.nonProdDetectors = nonProdDetectors;

        int totalEventSize = 0;

        if (tripSummary.events != null) {
            List<Event> tripSummaryEvents = new ArrayList<Event>();
            // Events past getMaxNumEventsToUpload are skipped unless they are accidents, which use
            // their own size. The first event that would push the running total over 192 KB
            // (196608 bytes) ends the loop, so no later event, accident or not, is kept.
            for (int i = 0; i < tripSummary.events.size(); i++) {
                Event e = tripSummary.events.get(i);
                if (i < tripSummary.getMaxNumEventsToUpload()
                        || e.eventType == EventType.Accident) {
                    int newEventSize = totalEventSize + (e.eventType == EventType.Accident ?
                            e.uploadSizeBytesForAccident() : e.uploadSizeBytes());
                    if (newEventSize > MAX_TRIP_SUMMARY_UPLOAD_SIZE) {
                        break;
                    }
                    tripSummaryEvents.add(e);
                    totalEventSize = newEventSize;
                }
            }
            tripSummary.events = tripSummaryEvents;
        }

        int totalTripTrailSize = 0;

        if (tripSummary.tripTrail != null && !tripSummary.tripTrail.isEmpty()) {
            List<TripTrail> sampledTrail = new ArrayList<TripTrail>();
            // The trail gets whatever the events left, counted as if every point were the size of
            // the first one. Example: events using 96608 bytes leave 100000; at 50 bytes per point
            // that allows 2000 points, then capped by getMaxNumTripTrailsToUpload.
            int remainingSize = MAX_TRIP_SUMMARY_UPLOAD_SIZE - totalEventSize;
            int expectedNumTrail = remainingSize / tripSummary.tripTrail.get(0).uploadSizeBytes();
            // When not even one point fits, the trail becomes an empty list.
            if (expectedNumTrail > 0) {
                int newSize = Math.min(expectedNumTrail, tripSummary.getMaxNumTripTrailsToUpload());
                int dropCount = tripSummary.tripTrail.size() - newSize;
                // Points are dropped at a regular stride while first and last are always kept.
                // Example: 10 points with a target of 6 give dropCount 4 and step 10 / 5 = 2;
                // indices 1, 3, 5 and 7 are dropped because (i + 1) % 2 == 0, then dropped reaches
                // 4 and 0, 2, 4, 6, 8, 9 remain.
                int step = dropCount > 0 ? tripSummary.tripTrail.size() / (dropCount + 1) : 0;
                int dropped = 0;
                for (int i = 0; i < tripSummary.tripTrail.size(); i++) {
                    TripTrail t = tripSummary.tripTrail.get(i);
                    if (i == 0 || i == tripSummary.tripTrail.size() - 1
                            || dropped >= dropCount || step == 0 || (i + 1) % step != 0) {
                        sampledTrail.add(t);
                        // The actual size of the kept points is summed for the speed-limit check
                        // below.
                        totalTripTrailSize += t.uploadSizeBytes();
                    } else {
                        dropped++;
                    }
                }
            }
            tripSummary.tripTrail = sampledTrail;
        }

        // Speed-limit data is all or nothing: it is cleared when events, sampled trail and its own
        // length together reach or exceed the budget.
        if (tripSummary.speedLimitData != null &&
                (totalEventSize + totalTripTrailSize + tripSummary.speedLimitData.length)
                        >= MAX_TRIP_SUMMARY_UPLOAD_SIZE) {
            tripSummary.speedLimitData = null;
        }
        return tripSummary;
    }

    /**
     * Get ISO Country Code for the user from the telephony manager.
     *
     * @return Returns the country code of the registered network, or of the SIM card if that is
     * empty, in lowercase.
     * Will return empty string if the telephony service is unavailable.
     */
    public static String getCountryCode(Context context) {
        String countryCode = "";
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // getNetworkCountryIso gets ISO country code based on the mobile network the device is
            // registered with. (as opposed to getSimCountryIso which gets the ISO country based on
            // the SIM card)
            countryCode = telephonyManager.getNetworkCountryIso();
            if (countryCode.isEmpty()) {
                // fall back to the SIM card's country
                countryCode = telephonyManager.getSimCountryIso();
            }
            countryCode = countryCode.toLowerCase(Locale.US);
        }
        return countryCode;
    }

    /**
     * indicates whether the user has enabled auto-start mode in the SDK
     *
     * @param context the context to create the SDK object
     */
    public static boolean isAutoStartEnabled(Context context) {
        // A null enabled flag, or no setup instance, counts as disabled.
        GallevoCore setup = GallevoImpl.getSetupInstance(context);
        return setup != null && setup.getSettingsStore().getBinarySdkConfig()
                .autoStartSettings.enabled == Boolean.TRUE;
    }

    /**
     * Looks for a non-mock accident or a high-confidence near accident among the trip's events
     * and, on the first match, stores the current clock time (not the logged trip end) as the
     * debug timestamp.
     */
    private static void setDebugTimestampOnAccident(final AuthState sharedPreferences,
                                                    final CentralDataStore tripDb, Trip trip) {
        for (Event e : tripDb.getEvents(trip.timestamp, trip.timestampEnd, true)) {
            if ((e.eventType == EventType.Accident && !EventTypeChecker.isMockCollision(e))
                    || EventTypeChecker.isHighConfidenceNearAccident(e)) {
                DebugLogger.debugTagged("TripUtil", "setDebugTimestampOnAccident", "Set debug timestamp on accident : %d",
                        trip.timestampEnd);
                sharedPreferences.setDebugTimestamp(Clock.getTimestamp());
                break;
            }
        }
    }

    /**
     * Sums haversine distances between consecutive points of getTripTrails, so the added GPS
     * endpoints count; fewer than two points give 0.0.
     */
    public static double getTripDistance(CentralDataStore tripDb, Trip trip) {
        List<TripTrail> tripTrail = getTripTrails(tripDb, trip.timestamp, trip.timestampEnd);
        double distance = 0.0;
        for (int i = 1; i < tripTrail.size(); i++) {
            distance += GeoMath.haversineDistance(tripTrail.get(i - 1).latitude,
                    tripTrail.get(i - 1).longitude,
                    tripTrail.get(i).latitude,
                    tripTrail.get(i).longitude);
        }
        return distance;
    }

    /**
     * Uses phoneMountFraction to tag the trip based on phone's position.
     *
     * @param trip the trip
     * @return phone position for the trip
     */
    @NonNull
    public static PhonePositionType getPhonePosition(Trip trip) {
        // The threshold is inclusive: 0.8 gives Mount, 0.79 gives Unknown.
        if (trip.mountFraction >= 0.8) {
            return PhonePositionType.Mount;
        } else {
            return PhonePositionType.Unknown;
        }
    }

    /**
     * Finds the first phone tap in the given range and returns just past its end timestamp,
     * or the start timestamp if there is none.
     */
    public static long findPhoneTapEnd(CentralDataStore tripDb, long startTimestamp,
                                        long endTimestamp) {
        // Events are read in ascending order, so the first PhoneTap found is the earliest one in
        // the range.
        List<Event> eventList = tripDb.getRange(
                Event.class, startTimestamp, endTimestamp, -1, CentralDataStore.SortOrder.ASCENDING);
        Event event = null;
        for (Event e : eventList) {
            if (e.eventType == EventType.PhoneTap) {
                event = e;
                break;
            }
        }
        if (event != null) {
            // One past its end, so a range starting here begins after the tap.
            return event.timestampEnd + 1;
        }
        return startTimestamp;
    }

    public static GallevoInsurancePeriod toInsurancePeriod(Period period) {
        // Null, or any value other than the three listed, yields null.
        if (period != null) {
            switch (period) {
                case Period1:
                    return GallevoInsurancePeriod.Period1;
                case Period2:
                    return GallevoInsurancePeriod.Period2;
                case Period3:
                    return GallevoInsurancePeriod.Period3;
            }
        }

        return null;
    }

    public static void saveTrip(final AuthState sharedPreferences,
                                final CentralDataStore tripDb,
                                final Trip trip) {
        // The accident check runs before the trip is saved, using events already in the store.
        setDebugTimestampOnAccident(sharedPreferences, tripDb, trip);
        tripDb.save(trip);
    }

    public static void scoreTripOnce(Context context, final Trip trip,
                                      final CentralDataStore tripDb) {
        // Insights are looked up at the trip start timestamp only; any existing one makes this a
        // no-op, so this method scores a trip at most once.
        List<TripInsight> tripInsights = tripDb.getTripInsights(trip.timestamp, trip.timestamp);
        if (tripInsights != null && !tripInsights.isEmpty()) {
            // insights available, don't compute again
            return;
        }
        List<Event> events = tripDb.getEvents(trip.timestamp, trip.timestampEnd, true);
        TripInsight tripInsight = TripScorer.scoreTrip(context, trip, events);
        // The score is stored before the store is flushed.
        tripDb.save(tripInsight);
        tripDb.flush(true);
    }


    /**
     * Adds the first GPS point with horizontal accuracy of 30 or less before the trail start and
     * the last such point after its end; points worse than 30 are ignored. With no stored trail
     * both searches cover the whole range, so one point can be added at both ends. Points are
     * inserted into the list the store returned.
     */
    public static List<TripTrail> getTripTrails(CentralDataStore tripDb, long startTimestamp,
                                                long endTimestamp) {
        List<TripTrail> tripTrail = tripDb.getTripTrailPoints(startTimestamp, endTimestamp);
        List<GPS> startGps, endGps;
        if (tripTrail.isEmpty()) {
            startGps = tripDb.getGpsPoints(startTimestamp, endTimestamp);
            endGps = startGps;
        } else {
            // The ranges stop one unit short of the trail's own first and last timestamps, so
            // those points are not picked again.
            startGps = tripDb.getGpsPoints(startTimestamp, tripTrail.get(0).timestamp - 1);
            endGps = tripDb.getGpsPoints(tripTrail.get(tripTrail.size() - 1).timestamp + 1, endTimestamp);
        }

        GPS firstGps = null;
        for (int i = 0; i < startGps.size(); ++i) {
            if (startGps.get(i).horizontalAccuracy <= 30) {
                firstGps = startGps.get(i);
                break;
            }
        }

        GPS lastGps = null;
        for (int i = endGps.size() - 1; i >= 0; --i) {
            if (endGps.get(i).horizontalAccuracy <= 30) {
                lastGps = endGps.get(i);
                break;
            }
        }

        if (firstGps != null) {
            tripTrail.add(0, TripTrail.getTripTrailPoint(firstGps));
        }
        if (lastGps != null) {
            tripTrail.add(TripTrail.getTripTrailPoint(lastGps));
        }

        return tripTrail;
    }

    /**
     * Returns the stored config's auto-start settings only for auto-started trips when a setup
     * instance exists; otherwise null.
     */
    public static AutoStartInfo getAutoStartInfo(@NonNull Trip trip, Context context) {
        AutoStartInfo tripAutoStartInfo = null;
        GallevoCore setup = GallevoImpl.getSetupInstance(context);
        if (setup != null && trip.isAutoStart()) {
            tripAutoStartInfo = setup
                    .getSettingsStore().getBinarySdkConfig().autoStartSettings;
        }
        return tripAutoStartInfo;
    }
}
