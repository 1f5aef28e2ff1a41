/*
 * Runs the steps that follow a recorded trip: it fetches a server classification and records which
 * detector produced it, saves any speed-limit data, and replays the trip's stored GPS and motion
 * through a fresh EventRecorder to run speeding detection and compute the pgr distance. The nested
 * SignalTask subclasses wrap these steps as Runnables bound to one analyzer, and CompletionTask
 * marks the trip analyzed and broadcasts it. Their signal() wakes every thread waiting on the
 * static LOCK. Replay state lives in the analyzer's fields (recorder, event manager, iterators),
 * so calls on one analyzer share it and each replay replaces the recorder.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.swig.cdetectorlib;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostTripAnalyzer {
    private static final String TAG = "PostTripAnalyzer";
    public AuthState settingsStore;
    /**
     * Set only by initTripDataProcessor, so it stays null until a reactive replay has run on this
     * analyzer.
     */
    private GpsIterator<GPS> gpsQuery = null;

    /**
     * The motion and high-frequency GPS iterators are set only when replay is enabled; otherwise
     * they keep their earlier value, initially null.
     */
    private DataStoreIterator<Motion> motionQuery = null;
    private GpsIterator<HighFreqGps> highFreqGpsQuery = null;

    public Context context;
    /**
     * Recreated on every replay; setupReplayQueries and disablePgrCalculator act on whichever
     * recorder is current.
     */
    private EventRecorder replayProcessor;
    private EventManager eventManager;

    /**
     * Static, so it is shared by every analyzer: signal() on any task wakes all threads waiting on
     * it.
     */
    public static final Object LOCK = new Object();

    /**
     * Returns false only when the fetch yields null; an IllegalArgumentException from the fetch
     * returns true without touching the trip, and a malformed response is logged and also returns
     * true.
     */
    public final boolean processDvpResponse(CentralDataStore tripStore, Trip trip) {
        JSONObject responseJson;
        try {
            responseJson = DvpPrediction.fetchDvpPrediction(this.context, tripStore, trip);
            if (responseJson == null) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            return true;
        }

        try {
            int responseClassification = responseJson.getInt("dvp_classification");
            // The classification is saved before model_id is read, so a response without model_id
            // still updates the trip but registers no detector.
            trip.tripTypeV2 = TripType.fromValue(responseClassification);
            tripStore.save(trip);

            String predictionModelId = responseJson.getString("model_id");
            registerDvpDetector(tripStore, trip.timestamp, predictionModelId);
        } catch (JSONException e) {
            DebugLogger.debugTagged(TAG, "processDvpResponse", "JsonException: " + e.getMessage());
        }
        return true;
    }

    /**
     * Records the DVP V2 detector at the trip's start timestamp as a server model with the given
     * id; TimeoutTask passes "Unknown".
     */
    static void registerDvpDetector(CentralDataStore tripStore, long timestamp, String modelId) {
        DetectorInfo dvpDetectorInfo = new DetectorInfo(cdetectorlib.getDvpDetectorV2Id(),
                timestamp, true);
        dvpDetectorInfo.modelEnvironment = ModelEnvironment.Server;
        dvpDetectorInfo.modelId = modelId;
        tripStore.save(dvpDetectorInfo);
    }

    /**
     * Base for the post-trip tasks: run() does nothing here and subclasses override it, while
     * signal() wakes every thread waiting on LOCK. Being an inner class, each instance is bound to
     * an enclosing analyzer.
     */
    class SignalTask implements PostTaskAction {
        private SignalTask() {
        }

        /**
         * The byte is unused; it only gives subclasses a non-private constructor that reaches the
         * private one.
         */
        SignalTask(byte b) {
            this();
        }

        @Override
        public void run() {

        }

        @Override
        public final void signal() {
            synchronized (LOCK) {
                LOCK.notifyAll();
            }
        }
    }

    public static final class InvalidTripTask extends PostTripAnalyzer.SignalTask {
        final PostTripAnalyzer analyzer;
        final Context context;
        final Trip trip;
        final CentralDataStore tripStore;

        public InvalidTripTask(PostTripAnalyzer postTripAnalyzer, Trip trip, CentralDataStore tripStore, Context context) {
            // A qualified superclass constructor call: this static class extends the inner
            // SignalTask, so it must name the analyzer that becomes the enclosing instance.
            postTripAnalyzer.super((byte) 0);
            this.analyzer = postTripAnalyzer;
            this.trip = trip;
            this.tripStore = tripStore;
            this.context = context;
        }

        /**
         * Marks the trip analyzed and saves it before scoring, with no replay and no broadcast.
         */
        @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
        public final void run() {
            this.trip.state = Trip.State.ANALYZED;
            this.tripStore.save(this.trip);
            TripUtil.scoreTripOnce(this.context, this.trip, this.tripStore);
        }
    }

    public static final class TimeoutTask extends PostTripAnalyzer.SignalTask {
        final PostTripAnalyzer analyzer;
        final Trip trip;
        final CentralDataStore tripStore;

        public TimeoutTask(PostTripAnalyzer postTripAnalyzer, Trip trip, CentralDataStore tripStore) {
            postTripAnalyzer.super((byte) 0);
            this.analyzer = postTripAnalyzer;
            this.trip = trip;
            this.tripStore = tripStore;
        }

        /**
         * A trip already typed Drive gets a detector entry with model id "Unknown"; speeding
         * detection then runs without limit data, and CompletionTask runs inline on this thread
         * rather than being scheduled.
         */
        @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
        public final void run() {
            if (this.trip.tripTypeV2 == TripType.Drive) {
                PostTripAnalyzer.registerDvpDetector(this.tripStore, this.trip.timestamp, "Unknown");
            }
            this.analyzer.saveSpeedLimitAndReplay(null, this.tripStore, this.trip);
            new CompletionTask(this.analyzer, this.tripStore, this.trip).run();
        }
    }

    /**
     * Completes analysis (also TimeoutTask's last step): it marks the trip ANALYZED, saves its
     * events and the trip, records latency, and broadcasts drive_analyzed with the trip and driver
     * id.
     */
    public static final class CompletionTask extends PostTripAnalyzer.SignalTask {
        final PostTripAnalyzer analyzer;
        final Trip trip;
        final CentralDataStore tripStore;

        public CompletionTask(PostTripAnalyzer postTripAnalyzer, CentralDataStore tripStore, Trip trip) {
            postTripAnalyzer.super((byte) 0);
            this.analyzer = postTripAnalyzer;
            this.tripStore = tripStore;
            this.trip = trip;
        }

        /**
         * Scoring runs before the save, so any change scoreTripOnce makes to the trip object goes
         * into the store; latency is the current clock minus the trip end, e.g. an end at
         * 1,000,000 scored at 1,300,000 logs 300,000.
         */
        @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
        public final void run() {
            this.trip.state = Trip.State.ANALYZED;
            TripUtil.scoreTripOnce(this.analyzer.context, this.trip, this.tripStore);
            this.tripStore.save(this.trip);
            // The driver id is read when the task runs, not when it is built.
            String driverId = AuthState.getInstance(this.analyzer.context).getDriverId();
            Trip analyzedTrip = this.trip;
            GallevoImpl.getSetupInstance(this.analyzer.context).getEventStore().logTripLong("tripAnalysisLatency", Clock.getTimestamp() - analyzedTrip.timestampEnd);
            Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
            intent.putExtra("data", analyzedTrip);
            intent.putExtra("driver_id", driverId);
            Broadcaster.send(this.analyzer.context, intent);
        }
    }

    public static final class SpeedLimitTask extends PostTripAnalyzer.SignalTask {
        final PostTripAnalyzer analyzer;
        final byte[] speedLimitBytes;
        final CentralDataStore tripStore;
        final Trip trip;

        public SpeedLimitTask(PostTripAnalyzer postTripAnalyzer, byte[] speedLimitBytes, CentralDataStore tripStore, Trip trip) {
            postTripAnalyzer.super((byte) 0);
            this.analyzer = postTripAnalyzer;
            this.speedLimitBytes = speedLimitBytes;
            this.tripStore = tripStore;
            this.trip = trip;
        }

        @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
        public final void run() {
            // An empty body, which the fetcher returns on 204, is passed as null, so no
            // SpeedLimitDataPoint is saved, though speeding detection still runs.
            if (this.speedLimitBytes.length == 0) {
                this.analyzer.saveSpeedLimitAndReplay(null, this.tripStore, this.trip);
            } else {
                this.analyzer.saveSpeedLimitAndReplay(this.speedLimitBytes, this.tripStore, this.trip);
            }
        }
    }

    public static final class NoSpeedLimitTask extends PostTripAnalyzer.SignalTask {
        final PostTripAnalyzer analyzer;
        final Trip trip;
        final CentralDataStore tripStore;

        public NoSpeedLimitTask(PostTripAnalyzer postTripAnalyzer, CentralDataStore tripStore, Trip trip) {
            postTripAnalyzer.super((byte) 0);
            this.analyzer = postTripAnalyzer;
            this.tripStore = tripStore;
            this.trip = trip;
        }

        @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
        public final void run() {
            // Same path as an empty speed-limit body: detection runs without limit data.
            this.analyzer.saveSpeedLimitAndReplay(null, this.tripStore, this.trip);
        }
    }

    public static final class NoOverspeedingTask extends PostTripAnalyzer.SignalTask {
        final PostTripAnalyzer analyzer;
        final Trip trip;
        final CentralDataStore tripStore;

        public NoOverspeedingTask(PostTripAnalyzer postTripAnalyzer, CentralDataStore tripStore, Trip trip) {
            postTripAnalyzer.super((byte) 0);
            this.analyzer = postTripAnalyzer;
            this.tripStore = tripStore;
            this.trip = trip;
        }

        @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
        public final void run() {
            // With reactiveDetection false nothing runs unless replay is enabled, and then no
            // EventManager or speeding detection is set up.
            this.analyzer.replayDataToTripProcessor(this.tripStore, this.trip, null, false);
        }
    }

    private void setupReplayQueries(CentralDataStore tripStore, Trip trip) {
        if (isReplayEnabled()) {
            highFreqGpsQuery =
                    new GpsIterator<HighFreqGps>(tripStore, trip.timestamp, trip.timestampEnd,
                            HighFreqGps.class);
            motionQuery = new DataStoreIterator<Motion>(tripStore, Motion.class, trip.timestamp,
                    trip.timestampEnd);
            // This needs the recorder, so it must come after the recorder is created in
            // replayDataToTripProcessor.
            replayProcessor.enablePgrDistanceCalculator();
        }
    }

    private boolean isReplayEnabled() {
        ReplayConfig replayConfig =
                AuthState.getInstance(this.context).getBinarySdkConfig().replayConfig;
        // Both flags must be Boolean.TRUE; a null flag counts as disabled.
        return replayConfig.replayEnabled == Boolean.TRUE && replayConfig.pgrEnabled == Boolean.TRUE;
    }

    /**
     * Saves speed-limit data, when present, keyed to the trip's start timestamp, then always runs
     * a reactive replay, even with null data.
     */
    @VisibleForTesting
    final void saveSpeedLimitAndReplay(byte[] speedLimitData, CentralDataStore tripStore, Trip trip) {
        if (speedLimitData != null) {
            SpeedLimitDataPoint speedLimitDataPoint =
                    new SpeedLimitDataPoint(trip.timestamp, speedLimitData);
            DebugLogger.debugTagged("CentralDataStore", "saveSpeedLimitData", "Saving speedLimitData");
            tripStore.save(speedLimitDataPoint);
        }
        replayDataToTripProcessor(tripStore, trip, speedLimitData, true);
    }

    /**
     * Without reactiveDetection and with replay disabled, this only sets pgrDistance to -1.
     */
    final void replayDataToTripProcessor(CentralDataStore tripStore, Trip trip, byte[] speedLimitData,
                                         boolean reactiveDetection) {
        double pgrDistance;

        if (reactiveDetection || isReplayEnabled()) {
            DebugLogger.debugTagged(TAG, "replayDataToTripProcessor",
                    "Replaying data for post trip analysis");

            // The recorder must exist before initTripDataProcessor, which hands it to the
            // EventManager, and before setupReplayQueries, which enables its pgr calculator.
            replayProcessor = EventRecorder
                    .create(tripStore, GallevoImpl.getSetupInstance(context).getScheduler(), context);

            if (reactiveDetection) {
                initTripDataProcessor(tripStore, trip, speedLimitData);
            }

            setupReplayQueries(tripStore, trip);

            replayProcessor.start(trip.timestamp,
                    trip.tripStartReason,
                    null,
                    false,
                    false,
                    false);

            TripDataProcessor replayer = new TripDataProcessor(null, replayProcessor, Collections.emptyList());
            // Iterators not opened in this call are passed as they are: null or left over from an
            // earlier call.
            replayer.processAll(gpsQuery, motionQuery, null, highFreqGpsQuery);

            // The stop location is the last standard GPS item when gpsQuery is set, otherwise the
            // last high-frequency item.
            replayProcessor.stop(trip.timestampEnd,
                    gpsQuery != null ? gpsQuery.lastItem : highFreqGpsQuery.lastItem,
                    TripUtil.parseStopReason(trip.tripEndReason));

            if (isReplayEnabled()) {
                // The summary gives pgr distance as a fraction of the trip, e.g. 0.25 of a 12,000
                // distance gives 3,000; -1 marks it as not computed.
                pgrDistance = replayProcessor.getTripSummary().getPgrDistanceFraction() * trip.distance;
            } else {
                pgrDistance = -1.0;
            }
            trip.pgrDistance = pgrDistance;

            // Switched off only after the summary has been read.
            disablePgrCalculator();

            if (reactiveDetection) {
                finishTripDataProcessor(trip);
            }
        } else {
            trip.pgrDistance = -1.0;
        }
    }

    /**
     * Builds the EventManager over the current recorder and settings, starts speeding detection
     * from the trip start with the given limit data (possibly null), and opens the standard GPS
     * iterator for the replay.
     */
    private void initTripDataProcessor(CentralDataStore tripStore, Trip trip, byte[] speedLimitData) {
        DetectionSettings sdkConfig =
                AuthState.getInstance(context).getBinarySdkConfig();
        eventManager = new EventManager(context, tripStore, sdkConfig, replayProcessor);
        eventManager.startSpeedingEventDetection(speedLimitData, trip.timestamp);
        gpsQuery = new GpsIterator<GPS>(tripStore, trip.timestamp, trip.timestampEnd, GPS.class);
    }

    private void finishTripDataProcessor(Trip trip) {
        eventManager.stopEventDetection(trip.timestampEnd);
    }

    private void disablePgrCalculator() {
        if (isReplayEnabled()) {
            replayProcessor.disablePgrDistanceCalculator();
        }
    }
}
