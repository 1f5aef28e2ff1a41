/*
 * Finds the newest partial trip recorded before a given time. The trip counts only if no completed
 * trip has been saved since it began. If no trip is currently running, the trip is resumed through
 * a GallevoCore event; otherwise nothing is resumed. When no valid partial trip exists, the stored
 * partial-trip flag is cleared instead. pickGps selects a GPS point from a list, either the last
 * one or the last one whose speed is plausible for driving.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Fixes invalid partial drive and converts it into a usable drive.
 */
public final class PartialTripFixer {

    /**
     * Application context
     */
    @NonNull
    final Context appContext;

    /**
     * Central data store
     */
    @NonNull
    final CentralDataStore dataStore;
    /**
     * Gallevo settings
     */
    @NonNull
    final AuthState settings;
    /**
     * Executor service
     */
    @NonNull
    final ScheduledExecutorService executor;

    /**
     * Stored as given; nothing shown here reads it.
     */
    final long fixIntervalMillis;

    PartialTripFixer(Context context,
                     @NonNull CentralDataStore dataStore,
                     @NonNull AuthState settings,
                     @NonNull ScheduledExecutorService executor,
                     long fixIntervalMillis) {
        // Keeps the application context so the instance does not hold on to an Activity.
        appContext = context.getApplicationContext();
        this.dataStore = dataStore;
        this.settings = settings;
        this.executor = executor;
        this.fixIntervalMillis = fixIntervalMillis;
    }

    /**
     * True when the trip began at most 5400000 ms (90 minutes) before now. A timestamp in the
     * future gives a negative difference and also counts as recent.
     */
    public static boolean isRecentPartialTrip(PartialTrip lastValidPartialTrip) {
        return (Clock.getTimestamp()
                - lastValidPartialTrip.timestamp) <= 5400000L;
    }

    /**
     * If no trip is running, resumes or starts the last valid partial trip,
     * or clears the partial trip flag when there is none.
     */
    public static void fixPartialTrip(Context context) {
        GallevoCore setupInstance = GallevoCore.getSetupInstance(context);
        if (setupInstance == null) {
            return;
        }
        // A non-null trip manager means a trip is already running, so nothing is resumed.
        if (setupInstance.getTripManager() != null) {
            return;
        }
        CentralDataStore dataStore = setupInstance.getDataStore();
        final PartialTrip lastValidPartialTrip
                = getLastValidPartialTrip(dataStore, Clock.getTimestamp());
        if (lastValidPartialTrip != null) {
            DebugLogger.debugTagged("PartialTripFixer", "handlePartialTripOnProcessStart",
                    "Partial trip found on external api or baseSetUp receiver call");
            // Auto-started trips are dispatched with code 4, others with code 2; both keep the
            // original start reason.
            if (lastValidPartialTrip.isAutoStart()) {
                setupInstance.dispatchEvent(4,
                        DriveState.PARTIAL_TRIP,
                        null,
                        new DriveOptions(lastValidPartialTrip.tripStartReason));
            } else {
                setupInstance.dispatchEvent(2,
                        DriveState.PARTIAL_TRIP,
                        null,
                        new DriveOptions(lastValidPartialTrip.tripStartReason));
            }
        } else {
            AuthState settings = setupInstance.getSettingsStore();
            // With no valid partial trip left, the flag is cleared so the trip is not looked for
            // again.
            settings.setPartialTripExists(false);
        }
    }

    @VisibleForTesting
    static GPS pickGps(List<GPS> gpsList, boolean picklast) {
        GPS retVal = null;
        if (picklast) {
            if (!gpsList.isEmpty()) {
                retVal = gpsList.get(gpsList.size() - 1);
            }
        } else {
            for (int i = 0; i < gpsList.size(); i++) {
                GPS gps = gpsList.get(i);
                double estimatedSpeed = gps.estimatedSpeed;
                if (!(estimatedSpeed > 100.0)
                        && estimatedSpeed >= DriveDetectionDefaults.getMinDriveSpeedMps()) {
                    retVal = gps;
                }
            }
        }
        return retVal;
    }

    public static PartialTrip getLastValidPartialTrip(CentralDataStore dataStore, long timestamp) {

        // Subtracting 1 keeps only partial trips that started strictly before timestamp. The
        // descending query with limit 1 then returns just the newest of them.
        long queryEndTime = timestamp - 1;
        int queryMode = CentralDataStore.SortOrder.DESCENDING;
        List<PartialTrip> partialTrips = dataStore.getRange(PartialTrip.class,
                0, queryEndTime, 1, queryMode
        );
        PartialTrip partialTrip = partialTrips.isEmpty() ? null : partialTrips.get(0);

        if (partialTrip == null) {
            return null;
        }

        long startTimestamp = partialTrip.timestamp;

        // Any trip saved from the partial trip's start up to now makes it stale. This check uses
        // the current clock, not the timestamp argument.
        List<?> recentUpdates = dataStore.getTrips(startTimestamp,
                Clock.getTimestamp(),
                1
        );
        // A single trip found in that window is enough to discard the partial trip.
        if (!recentUpdates.isEmpty()) {
            DebugLogger.debugTagged("PartialTripFixer", "getLastValidPartialTrip",
                    "Partial trips are old. Ignoring them");
            return null;
        }
        return partialTrip;
    }

}
