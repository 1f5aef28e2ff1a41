package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.swig.CTripProcessor;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs drive detection and recording for one detection episode: it owns the trip state machine
 * and carries out what the states ask for (location and sensor recording, starting, recovering
 * and saving drives). GallevoImpl creates it when a detection starts and drops it when the
 * machine reaches END.
 */
public final class TripManager {
    private static final String TAG = "TripManager";
    /**
     * High-accuracy fixes are asked for once a second.
     */
    private static final long LOCATION_INTERVAL_MILLIS = 1000;

    /**
     * Generation time of the activity that started the detection, set by UserActivityReceiver.
     */
    public long lastActivityTimestamp = -1;
    public final Context context;
    /**
     * The drive in progress, or null.
     */
    public TripTracker tripTracker;
    public final CentralDataStore tripStore;
    public final ScheduledExecutorService executor;

    private final TripStateMachine stateMachine;
    private final TripManagerReceiver tripManagerReceiver;
    private final HighPowerLocationManager locationManager;
    private final SensorRecorder sensorRecorder;
    private final long createdTimestamp = Clock.getTimestamp();
    private EventRecorder eventRecorder;
    private EventManager eventManager;
    private ActiveDriveHolder activeDrive;
    private TripSource detectionSource;
    private long maybeInDriveTimestamp = -1;
    private GPS lastGps;

    public TripManager(Context context, GallevoDriveDetectionMode detectionMode,
                       CentralDataStore tripStore, ConnectivityMonitor driveDetector,
                       ScheduledExecutorService executor) {
        this.context = context.getApplicationContext();
        this.tripStore = tripStore;
        this.executor = executor;
        this.eventRecorder = EventRecorder.create(tripStore, executor, this.context);
        DetectionServices.recorder = eventRecorder;
        TripStartDetectionMode startMode = SdkConfigCodec.getSettingOrDefault(AuthState
                .getInstance(this.context).getBinarySdkConfig().tripStartDetectionSetting);
        this.stateMachine = new TripStateMachine(detectionMode, this, executor, startMode,
                eventRecorder, this.context);
        this.locationManager = new HighPowerLocationManager(this.context);
        this.sensorRecorder = new SensorRecorder();
        this.tripManagerReceiver = new TripManagerReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gallevo.sdk.GPS");
        filter.addAction("com.gallevo.sdk.Motion");
        filter.addAction("com.gallevo.sdk.RecognizedActivity");
        filter.addAction(EventManager.getFullEventName(EventType.Accident));
        filter.addAction(EventManager.getFullEventName(EventType.NearAccident));
        filter.addAction("com.gallevo.sdk.DriveDetectionMode");
        tripManagerReceiver.register(BroadcastSender.getInstance(this.context), filter);
    }

    /**
     * Starts the state machine in the state the dispatcher asked for. The tracking id is used by
     * MANUAL_DRIVE only.
     */
    public final void startDetection(DriveState initialState, @Nullable String trackingId,
                                        DriveOptions options) {
        detectionSource = options.startReason;
        stateMachine.start(initialState, trackingId, options);
    }

    /**
     * A second call for the drive already running leaves it as it is: ManualDriveState stays.
     */
    public final void startManualDrive(String trackingId) {
        stateMachine.startManualDrive(trackingId);
    }

    public final void stopManualDrive() {
        stateMachine.stopManualDrive();
    }

    /**
     * Ends detection: a drive in progress is saved by the END state.
     */
    public final void stop() {
        stateMachine.stop();
        shutDown();
    }

    /**
     * Teardown of the SDK: a drive in progress is saved with the reason Teardown.
     */
    public final void release() {
        stateMachine.teardown();
        shutDown();
    }

    private void shutDown() {
        tripManagerReceiver.unregister(BroadcastSender.getInstance(context));
        stopSensorRecorder();
        stopLocationUpdates();
        if (DetectionServices.recorder == eventRecorder) {
            DetectionServices.recorder = null;
        }
    }

    public final void updateDetectionMode(final GallevoDriveDetectionMode mode) {
        HandlerHolder.postWithContext(context, new Runnable() {
            @Override
            public void run() {
                stateMachine.setDetectionMode(mode);
            }
        });
    }

    public final void startLocationUpdates() {
        locationManager.start();
    }

    /**
     * Drops the location client for good, so the next start connects afresh.
     */
    public final void releaseLocationUpdates() {
        if (locationManager.locationClient != null) {
            locationManager.teardown();
        }
    }

    public final void stopLocationUpdates() {
        // LocationManagerBase.stop() connects first when there is no client; with none there are
        // no updates to remove.
        if (locationManager.locationClient != null) {
            locationManager.stop();
        }
    }

    public final void startSensorRecorder() {
        sensorRecorder.start();
    }

    public final void stopSensorRecorder() {
        sensorRecorder.stop();
    }

    /**
     * Inputs arrive from local broadcasts on the main thread and are handled on the handler
     * thread, like the rest of the detection work: ending a drive may wait there for the trip
     * service, which starts on the main thread.
     */
    public final void onGpsUpdate(final GPS gps) {
        HandlerHolder.postWithContext(context, new Runnable() {
            @Override
            public void run() {
                processGps(gps);
            }
        });
    }

    /**
     * Holds the machine's lock, like the timer does, so a drive is not started or saved while a
     * fix is being recorded.
     */
    private void processGps(GPS gps) {
        synchronized (stateMachine) {
            lastGps = gps;
            if (tripTracker != null) {
                tripTracker.addPoint(gps);
                activeDrive.activeDriveInfo = tripTracker.buildDriveInfo();
            }
            eventRecorder.recordGps(gps);
            stateMachine.processGPS(gps);
        }
    }

    public final void onMotion(final Motion motion) {
        HandlerHolder.postWithContext(context, new Runnable() {
            @Override
            public void run() {
                synchronized (stateMachine) {
                    eventRecorder.recordMotion(motion);
                    stateMachine.processMotion(motion);
                }
            }
        });
    }

    public final void onRecognizedActivity(final RecognizedActivity activity) {
        HandlerHolder.postWithContext(context, new Runnable() {
            @Override
            public void run() {
                stateMachine.processActivity(activity);
            }
        });
    }

    /**
     * A maybe-in-drive detection begins: location and sensors record while the state decides.
     */
    public final void startMaybeInDrive(long timestamp) {
        maybeInDriveTimestamp = timestamp;
        startLocationUpdates();
        startSensorRecorder();
    }

    /**
     * The detection proved a drive. The drive starts when the detection did, so the fixes
     * recorded while deciding belong to it.
     */
    public final void promoteMaybeInDrive(long timestamp) {
        long start = maybeInDriveTimestamp == -1 ? timestamp : maybeInDriveTimestamp;
        maybeInDriveTimestamp = -1;
        startActiveDrive(start, detectionSource, null);
    }

    /**
     * A detection that proved no drive. Location and sensors are stopped by the caller.
     */
    public final void endMaybeInDriveTrip(long timestamp, String reason) {
        if (maybeInDriveTimestamp != -1) {
            DebugLogger.debugTagged(TAG, "endMaybeInDriveTrip",
                    "Maybe in drive ended after %d ms: %s", timestamp - maybeInDriveTimestamp,
                    reason);
        }
        maybeInDriveTimestamp = -1;
    }

    /**
     * Closes what the state being left was recording: its drive (a partial trip is recovered
     * first) is saved with the reason, a maybe-in-drive detection is ended. Other states have
     * nothing to close.
     */
    public final void closeDetection(DriveState previousState, String reason) {
        switch (previousState) {
            case PARTIAL_TRIP:
                // Falls through: the partial trip is recovered, then saved like a drive.
                recoverPartialTrip();
            case IN_DRIVE:
            case DRIVE_ENDING:
            case DRIVE_ENDING_BY_WALKING:
            case MANUAL_DRIVE:
                stopAndSaveActiveDrive(reason);
                break;
            case MAYBE_IN_DRIVE:
                endMaybeInDriveTrip(Clock.getTimestamp(), reason);
                break;
            default:
                break;
        }
    }

    public final void startActiveDrive(long timestamp, TripSource tripStartReason,
                                       @Nullable String trackingId) {
        if (beginDrive(timestamp, tripStartReason, trackingId)) {
            // The partial trip lets a drive cut short by the process dying be resumed.
            tripStore.save(new PartialTrip(timestamp, tripStartReason));
            tripStore.flush(true);
            AuthState.getInstance(context).setPartialTripExists(true);
            sendToApp(DriveIntents.DRIVE_START_INTENT, tripTracker.trip);
        }
    }

    /**
     * Sets up tracker, recorder and event detection for a drive starting at timestamp. Returns
     * false if a drive is already in progress.
     */
    private boolean beginDrive(long timestamp, TripSource tripStartReason,
                               @Nullable String trackingId) {
        if (tripTracker != null) {
            DebugLogger.debugTagged(TAG, "startActiveDrive", "Drive already in progress");
            return false;
        }
        AuthState settings = AuthState.getInstance(context);
        tripTracker = TripTracker.create(timestamp, trackingId, settings.getSessionId(),
                settings.getInsurancePeriod(), tripStartReason, context);
        // A recorder serves one trip; one that has recorded already is replaced.
        if (eventRecorder.tripStartTimestamp != -1) {
            eventRecorder = EventRecorder.create(tripStore, executor, context);
        }
        DetectionServices.recorder = eventRecorder;
        DetectionSettings config = settings.getBinarySdkConfig();
        eventManager = new EventManager(context, tripStore, config, eventRecorder);
        eventManager.startEventDetection(timestamp);
        eventRecorder.enableTripTrailGenerator();
        eventRecorder.enableWalkingDetector();
        boolean dvpFeatures = config.dvpSettings != null && config.dvpSettings.dvpFeatures != null
                && config.dvpSettings.dvpFeatures.featuresEnabled == Boolean.TRUE;
        eventRecorder.start(timestamp, tripStartReason, null, false, false, dvpFeatures);
        activeDrive = new ActiveDriveHolder();
        activeDrive.activeDriveInfo = tripTracker.buildDriveInfo();
        GallevoCore gallevoCore = GallevoCore.getInstance();
        if (gallevoCore != null) {
            gallevoCore.setActiveDrive(activeDrive);
        }
        DebugLogger.debugTagged(TAG, "startActiveDrive", "Drive started at %d by %s", timestamp,
                tripStartReason);
        return true;
    }

    /**
     * Continues the drive a partial trip left behind, from its start, and tells the app.
     */
    public final void recoverPartialTrip() {
        long now = Clock.getTimestamp();
        PartialTrip partialTrip = PartialTripFixer.getLastValidPartialTrip(tripStore, now);
        long start = partialTrip == null ? now : partialTrip.timestamp;
        TripSource source = partialTrip == null ? detectionSource : partialTrip.tripStartReason;
        String trackingId = source == TripSource.Manual
                ? AuthState.getInstance(context).getTrackingId() : null;
        if (!beginDrive(start, source, trackingId)) {
            return;
        }
        // The fixes recorded before the process died count for the distance, the end and the
        // validity of the drive; the native recorder goes on from here.
        ArrayList<GPS> recorded = tripStore.getGpsPoints(start, createdTimestamp);
        for (GPS gps : recorded) {
            tripTracker.addPoint(gps);
            eventRecorder.restoreGps(gps);
        }
        activeDrive.activeDriveInfo = tripTracker.buildDriveInfo();
        // The time lost is measured from the last fix recorded before this detection began.
        long missedDuration = now - (recorded.isEmpty()
                ? start : recorded.get(recorded.size() - 1).timestamp);
        Intent resumeEvent = new Intent("drive_resumes_event");
        resumeEvent.putExtra("drive_resumes_event", new DriveResumeEvent(
                AuthState.getInstance(context).getDriverId(), missedDuration));
        BroadcastSender.getInstance(context).sendBroadcast(resumeEvent);
        sendToApp(DriveIntents.DRIVE_RESUME_INTENT, tripTracker.trip);
    }

    /**
     * Ends the drive in progress and saves it. An automatic drive ends at its last fix at
     * driving speed (with none it is saved invalid); a manual one ends now. Post-trip analysis
     * is scheduled after the save.
     */
    public final void stopAndSaveActiveDrive(@Nullable String reason) {
        TripTracker tracker = tripTracker;
        if (tracker == null) {
            DebugLogger.debugTagged(TAG, "stopAndSaveActiveDrive", "No drive in progress");
            return;
        }
        long endTimestamp;
        if (tracker.manualStart) {
            endTimestamp = Clock.getTimestamp();
        } else {
            endTimestamp = tracker.lastGoodPoint == null ? -1 : tracker.lastGoodPoint.timestamp;
        }
        long stopTimestamp = endTimestamp == -1 ? Clock.getTimestamp() : endTimestamp;
        eventRecorder.stop(stopTimestamp, lastGps,
                reason == null ? null : TripUtil.parseStopReason(reason));
        eventManager.stopEventDetection(stopTimestamp);

        Trip trip = tracker.trip;
        CTripProcessor.TripSummary summary = eventRecorder.getTripSummary();
        trip.nonIdleTimeMillis = summary.getNonIdleTimeMilliseconds();
        trip.numLeftTurns = summary.getNumTotalLeftTurns();
        trip.numRightTurns = summary.getNumTotalRightTurns();
        trip.mountFraction = summary.getMountFraction();
        trip.phonePosition = TripUtil.getPhonePosition(trip);
        // Set by the replay in post-trip analysis.
        trip.pgrDistance = -1.0;
        tracker.endTrip(reason, eventRecorder.isTripValid(), tripStore, endTimestamp);

        AuthState settings = AuthState.getInstance(context);
        TripUtil.saveTrip(settings, tripStore, trip);
        tripStore.flush(true);
        settings.setPartialTripExists(false);
        tripTracker = null;
        activeDrive = null;
        GallevoCore gallevoCore = GallevoCore.getInstance();
        if (gallevoCore != null) {
            gallevoCore.setActiveDrive(null);
        }
        DebugLogger.debugTagged(TAG, "stopAndSaveActiveDrive", "Drive %d saved: %s",
                trip.timestamp, trip.tripEndReason);
        Broadcaster.send(context, DriveIntents.createDriveEndIntent(trip, settings.getDriverId()));
        if (!executor.isShutdown()) {
            executor.schedule(new TripAnalyzerTask(context, tripStore), 0, TimeUnit.SECONDS);
        }
    }

    private void sendToApp(String action, Trip trip) {
        Intent intent = new Intent(action);
        intent.putExtra("data", trip);
        intent.putExtra(DriveIntents.DRIVER_ID_EXTRA, AuthState.getInstance(context).getDriverId());
        Broadcaster.send(context, intent);
    }

    /**
     * Turns a raw fix into a GPS record through the speed estimator, then stores and broadcasts
     * it. The estimator reports fixes about six fixes late, with smoothed position and speed.
     */
    private void publishGps(SmoothedGpsPoint smoothedGpsPoint, boolean extrapolated) {
        GPS.GPSBuilder gpsBuilder = new GPS.GPSBuilder(smoothedGpsPoint.gps);
        gpsBuilder.estimatedSpeed = smoothedGpsPoint.estimatedSpeed;
        // Fixes the estimator could not use keep their raw position.
        if (extrapolated) {
            gpsBuilder.smoothedLatitude = smoothedGpsPoint.smoothedLatitude;
            gpsBuilder.smoothedLongitude = smoothedGpsPoint.smoothedLongitude;
        } else {
            gpsBuilder.smoothedLatitude = smoothedGpsPoint.gps.latitude;
            gpsBuilder.smoothedLongitude = smoothedGpsPoint.gps.longitude;
        }
        GPS gps = gpsBuilder.buildGps();
        tripStore.save(gps);
        tripStore.flush(true);
        Intent intent = new Intent("com.gallevo.sdk.GPS");
        intent.putExtra("DATA_POINT_EXTRA_KEY", gps);
        BroadcastSender.getInstance(context).sendBroadcast(intent);
    }

    /**
     * High-accuracy fused location, one fix a second, delivered on the handler thread.
     */
    final class HighPowerLocationManager extends LocationManagerBase implements LocationListener {
        private final SpeedEstimator speedEstimator =
                new SpeedEstimator(new SpeedEstimator.SpeedEstimatorListener() {
                    @Override
                    public void onEstimate(SmoothedGpsPoint smoothedGpsPoint, boolean extrapolated) {
                        publishGps(smoothedGpsPoint, extrapolated);
                    }
                });

        HighPowerLocationManager(Context context) {
            super(context);
        }

        @Override
        protected final void onLocationReady() {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(LOCATION_INTERVAL_MILLIS);
            locationRequest.setFastestInterval(LOCATION_INTERVAL_MILLIS);
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient,
                    locationRequest, this, HandlerHolder.getLooper());
        }

        @Override
        protected final void onLocationStopping() {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
        }

        /**
         * Missing speed is marked -1, the value the speed estimator and smoother treat as
         * unknown.
         */
        @Override
        public final void onLocationChanged(Location location) {
            GPS.GPSBuilder gpsBuilder = new GPS.GPSBuilder();
            gpsBuilder.timestamp = location.getTime();
            gpsBuilder.latitude = location.getLatitude();
            gpsBuilder.longitude = location.getLongitude();
            gpsBuilder.altitude = location.getAltitude();
            if (location.hasBearing()) {
                gpsBuilder.course = location.getBearing();
                gpsBuilder.heading = location.getBearing();
            }
            if (location.hasAccuracy()) {
                gpsBuilder.horizontalAccuracy = location.getAccuracy();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                gpsBuilder.verticalAccuracy = location.getVerticalAccuracyMeters();
            }
            gpsBuilder.rawSpeed = location.hasSpeed() ? location.getSpeed() : -1;
            speedEstimator.update(gpsBuilder.buildGps());
        }
    }

    /**
     * Samples acceleration, rotation rate, orientation and proximity at the trip's accelerometer
     * frequency (DriveDetectionDefaults.getAccelerometerFrequencyHz(), 5 Hz). Each acceleration sample becomes a Motion record with
     * the latest of the other readings; it is stored and broadcast.
     */
    final class SensorRecorder implements SensorEventListener {
        private boolean running = false;
        private final float[] gyroscope = new float[3];
        private final float[] quaternion = {1, 0, 0, 0};
        private final float[] orientation = new float[3];
        private boolean proximity = false;

        final synchronized void start() {
            if (running) {
                return;
            }
            SensorManager sensorManager =
                    (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            int periodUs = 1000000 / DriveDetectionDefaults.getAccelerometerFrequencyHz();
            Handler handler = new Handler(HandlerHolder.getLooper());
            register(sensorManager, Sensor.TYPE_ACCELEROMETER, periodUs, handler);
            register(sensorManager, Sensor.TYPE_GYROSCOPE, periodUs, handler);
            register(sensorManager, Sensor.TYPE_ROTATION_VECTOR, periodUs, handler);
            register(sensorManager, Sensor.TYPE_PROXIMITY, SensorManager.SENSOR_DELAY_NORMAL,
                    handler);
            running = true;
        }

        private void register(SensorManager sensorManager, int type, int periodUs,
                              Handler handler) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, periodUs, handler);
            }
        }

        final synchronized void stop() {
            if (!running) {
                return;
            }
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                    .unregisterListener(this);
            running = false;
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_GYROSCOPE:
                    System.arraycopy(event.values, 0, gyroscope, 0, 3);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    float[] rotationMatrix = new float[9];
                    SensorManager.getQuaternionFromVector(quaternion, event.values);
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    SensorManager.getOrientation(rotationMatrix, orientation);
                    break;
                case Sensor.TYPE_PROXIMITY:
                    proximity = event.values[0] < event.sensor.getMaximumRange();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    recordMotion(event);
                    break;
                default:
                    break;
            }
        }

        private void recordMotion(SensorEvent event) {
            Motion.MotionBuilder builder = new Motion.MotionBuilder();
            // Sensor times are nanoseconds since boot.
            builder.timestamp = Clock.elapsedRealtimeToTimestamp(event.timestamp / 1000000);
            builder.accelerationX = event.values[0];
            builder.accelerationY = event.values[1];
            builder.accelerationZ = event.values[2];
            builder.gyroscopeX = gyroscope[0];
            builder.gyroscopeY = gyroscope[1];
            builder.gyroscopeZ = gyroscope[2];
            // getOrientation gives azimuth (yaw), pitch and roll in that order.
            builder.yaw = orientation[0];
            builder.pitch = orientation[1];
            builder.roll = orientation[2];
            builder.quaternionW = quaternion[0];
            builder.quaternionX = quaternion[1];
            builder.quaternionY = quaternion[2];
            builder.quaternionZ = quaternion[3];
            builder.proximity = proximity;
            Motion motion = builder.buildMotion();
            tripStore.save(motion);
            Intent intent = new Intent("com.gallevo.sdk.Motion");
            intent.putExtra("DATA_POINT_EXTRA_KEY", motion);
            BroadcastSender.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
