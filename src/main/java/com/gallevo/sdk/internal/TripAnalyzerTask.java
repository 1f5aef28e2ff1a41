/*
 * Runs post-trip analysis for stored trips newer than the TripSummary upload watermark, one trip
 * at a time. run skips trips already ANALYZED and calls analyzeTrip while holding
 * PostTripAnalyzer.LOCK. analyzeTrip and detectSpeedingEvents choose which PostTripAnalyzer tasks
 * to post to the handler thread: invalid, timeout, DVP, no-overspeeding, no-speed-limit,
 * speed-limit and completion. After a trip is posted, run waits on the lock until notified before
 * taking the next trip. A failed analysis ends the run and leaves the remaining trips for a later
 * run.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.os.Looper;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripTrail;

import java.util.List;

public final class TripAnalyzerTask implements Runnable {

    private CentralDataStore dataStore;
    private Context context;

    /**
     * A process-wide switch; when it is set, every run returns at once without touching any trip.
     */
    public static boolean analysisStopped;

    public TripAnalyzerTask(Context context, CentralDataStore dataStore) {
        this.context = context;
        this.dataStore = dataStore;
    }

    @Override
    public void run() {
        // Checked only at the start, so setting the flag does not stop a run already in progress.
        if (analysisStopped) {
            return;
        }

        AuthState sharedPreferences =
                AuthState.getInstance(this.context);
        DeviceSettings deviceSettings =
                sharedPreferences.getBinarySdkConfig().deviceSettings;
        DeviceState deviceState = DeviceState.fromContext(this.context,
                deviceSettings);

        new DvpPrediction();
        new SpeedLimitFetcher();
        // Only trips after the TripSummary upload watermark are read, so trips already uploaded as
        // summaries are not analyzed again.
        long watermark = dataStore.getClientSnapshot().getUploadWatermark(
                DataPointType.TripSummary);
        long timestamp = Clock.getTimestamp();
        List<Trip> trips = dataStore
                .getTrips(watermark, timestamp, -1);
        // Trips are handled in the order getTrips returns, and the interrupt flag is checked
        // before each one.
        for (Trip trip : trips) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (trip.state == Trip.State.ANALYZED) {
                continue;
            }

            PostTripAnalyzer postTripAnalyzer = new PostTripAnalyzer();
            // The lock is held while the tasks are posted and then released by wait(), so the
            // handler-side tasks can take it and notify when they are done.
            synchronized (PostTripAnalyzer.LOCK) {
                boolean result = analyzeTrip(postTripAnalyzer, trip,
                        deviceState.networkConnected);

                if (result) {
                    DebugLogger.debugTagged("TripAnalyzerTask", "analyzeTrips",
                            "Post trip analysis succeeded for trip: %d",
                            trip.timestamp);
                } else {
                    DebugLogger.debugTagged("TripAnalyzerTask", "analyzeTrips",
                            "Post trip analysis failed for trip: %d",
                            trip.timestamp);
                    // The run stops at the first failed trip, so later trips are not analyzed
                    // ahead of it.
                    return;
                }

                // Wait until the posted analysis signals that it is done.
                try {
                    // Blocks this thread until another thread calls notify on
                    // PostTripAnalyzer.LOCK. An interrupt ends the whole run.
                    PostTripAnalyzer.LOCK.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Decides which work to post for one trip. Returns false only when DVP processing or speeding
     * detection fails, and true when the work was handed to the handler.
     */
    private boolean analyzeTrip(PostTripAnalyzer postTripAnalyzer, Trip trip,
                                boolean networkConnected) {
        SdkStateGuard.checkLooper(Looper.getMainLooper());
        SdkStateGuard.checkLooper(HandlerHolder.getLooper());
        postTripAnalyzer.context = context.getApplicationContext();
        postTripAnalyzer.settingsStore =
                AuthState.getInstance(postTripAnalyzer.context);
        DebugLogger.debugTagged("PostTripAnalyzer", "analyzeTrip",
                "Post trip analysis for trip: %d", trip.timestamp);

        // Invalid trips get only InvalidTripTask; the DVP and speeding steps are skipped.
        if (!trip.isValid) {
            HandlerHolder.postWithContext(postTripAnalyzer.context,
                    new PostTripAnalyzer.InvalidTripTask(postTripAnalyzer, trip,
                            dataStore, context));
            return true;
        }
        // Trips older than a day are marked as analyzed without analysis.
        if (Clock.getTimestamp() - trip.timestamp >= 86400000L) {
            DebugLogger.debugTagged("PostTripAnalyzer", "analyzeTrip",
                    "Marking the trip as analyzed because of timeout");
            HandlerHolder.postWithContext(postTripAnalyzer.context,
                    new PostTripAnalyzer.TimeoutTask(postTripAnalyzer, trip,
                            dataStore));
            return true;
        }

        DvpConfig dvpSettings =
                postTripAnalyzer.settingsStore.getBinarySdkConfig().dvpSettings;
        boolean dvpRequired = false;
        // DVP stays off unless both settings objects exist. Only the first TripAdditionalInfo
        // record in the trip's time range is read.
        if (dvpSettings != null && dvpSettings.dvpFeatures != null) {
            List<?> additionalInfo = dataStore.getRange(
                    TripAdditionalInfo.class, trip.timestamp,
                    trip.timestampEnd, 1);
            // Both feature flags are compared by identity with Boolean.TRUE, so a null flag counts
            // as off.
            dvpRequired = trip.tripTypeV2 == TripType.Drive
                    && dvpSettings.dvpFeatures.predictionEnabled == Boolean.TRUE
                    && dvpSettings.dvpFeatures.featuresEnabled == Boolean.TRUE
                    && !additionalInfo.isEmpty()
                    && ((TripAdditionalInfo) additionalInfo.get(0))
                            .tripFeaturesForDvp != null;
        }
        // When DVP is needed and processing fails, the trip stays unanalyzed and speeding
        // detection is not attempted.
        if (dvpRequired && !postTripAnalyzer.processDvpResponse(dataStore, trip)) {
            return false;
        }

        if (!detectSpeedingEvents(postTripAnalyzer, trip,
                networkConnected)) {
            return false;
        }
        // CompletionTask is posted after any task posted by detectSpeedingEvents, so on the
        // handler it runs after that task.
        HandlerHolder.postWithContext(context,
                new PostTripAnalyzer.CompletionTask(postTripAnalyzer, dataStore,
                        trip));
        return true;
    }

    /**
     * Returns false only when speed limits are needed but could not be fetched. Every other case
     * returns true, and most of them post a task for the handler.
     */
    private boolean detectSpeedingEvents(PostTripAnalyzer postTripAnalyzer,
                                         Trip trip,
                                         boolean networkConnected) {
        DetectionSettings detectionSettings = AuthState
                .getInstance(postTripAnalyzer.context).getBinarySdkConfig();
        DeviceInfo capabilities =
                DeviceInfo.collect(postTripAnalyzer.context);

        boolean overspeedingEnabled = false;
        // Overspeeding counts as enabled if any valid event config has the OverSpeeding type.
        for (EventConfig eventConfig : ValueFilter.getValidEntries(
                detectionSettings.eventConfigList)) {
            if (eventConfig.eventType == EventType.OverSpeeding) {
                overspeedingEnabled = true;
                break;
            }
        }
        // Missing GPS capability is handled the same way as overspeeding being off.
        if (!overspeedingEnabled || !capabilities.isAvailable("gps")) {
            DebugLogger.debugTagged("PostTripAnalyzer", "detectSpeedingEvents",
                    "Overspeeding is not enabled in event detection sdk config");
            HandlerHolder.postWithContext(postTripAnalyzer.context,
                    new PostTripAnalyzer.NoOverspeedingTask(postTripAnalyzer,
                            dataStore, trip));
            return true;
        }

        DebugLogger.debugTagged("PostTripAnalyzer", "detectSpeedingEvents",
                "Performing speeding detection for trip: %d", trip.timestamp);
        List<TripTrail> tripTrail = TripUtil.getTripTrails(dataStore,
                trip.timestamp, trip.timestampEnd);
        // With no trail points there is nothing to check, and the trip goes on to completion
        // without a speeding task.
        if (tripTrail.isEmpty()) {
            DebugLogger.debugTagged("PostTripAnalyzer", "detectSpeedingEvents",
                    "No trip trail point found");
            return true;
        }

        boolean speedLimitEnabled = false;
        // Speed limits are needed only if some OverSpeeding config, looked up by name, asks for
        // speeding data.
        for (EventConfig eventConfig : ValueFilter.getValidEntries(
                detectionSettings.eventConfigList)) {
            if (eventConfig.eventType == EventType.OverSpeeding
                    && EventTypeChecker.needsSpeedingData(postTripAnalyzer.context,
                    eventConfig.name)) {
                speedLimitEnabled = true;
                break;
            }
        }
        if (!speedLimitEnabled) {
            DebugLogger.debugTagged("PostTripAnalyzer", "detectSpeedingEvents",
                    "Posted speed limit is not enabled in sdk config");
            HandlerHolder.postWithContext(postTripAnalyzer.context,
                    new PostTripAnalyzer.NoSpeedLimitTask(postTripAnalyzer,
                            dataStore, trip));
            return true;
        }

        // Without a network connection, queryData stays null. That returns false, and the trip
        // stays unanalyzed.
        byte[] queryData = networkConnected
                ? SpeedLimitFetcher.fetchSpeedLimits(dataStore, trip,
                        postTripAnalyzer.context, tripTrail)
                : null;
        if (queryData == null) {
            return false;
        }
        DebugLogger.debugTagged("PostTripAnalyzer", "detectSpeedingEvents",
                "Data fetched for speed limit query points");
        // The fetched speed limit data is handed to SpeedLimitTask, which runs on the handler
        // thread.
        HandlerHolder.postWithContext(postTripAnalyzer.context,
                new PostTripAnalyzer.SpeedLimitTask(postTripAnalyzer, queryData,
                        dataStore, trip));
        return true;
    }
}
