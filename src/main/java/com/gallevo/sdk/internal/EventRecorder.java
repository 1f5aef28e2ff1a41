package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.swig.CComponentEnableStatus;
import com.gallevo.sdk.swig.CDataSource;
import com.gallevo.sdk.swig.CLogLevel;
import com.gallevo.sdk.swig.CLoggerConfig;
import com.gallevo.sdk.swig.CSensors;
import com.gallevo.sdk.swig.CStringList;
import com.gallevo.sdk.swig.CTripEndReason;
import com.gallevo.sdk.swig.CTripFeatures;
import com.gallevo.sdk.swig.CTripProcessor;
import com.gallevo.sdk.swig.CTripStartReason;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records one trip through the native trip processor: fixes and motion go in, events, trail
 * points and walking changes come back through TripProcessorCallback. It also judges the trip
 * for the ending states (validity, displacement, walking, collisions). Detectors are enabled
 * before start(); one recorder serves one trip.
 */
public final class EventRecorder {
    private static final String TAG = "EventRecorder";
    /**
     * Low displacement: after 5 minutes of trip, every accurate fix of the last 5 minutes lies
     * within 200 m of the oldest of them.
     */
    private static final long LOW_DISPLACEMENT_WINDOW_MILLIS = 5 * 60 * 1000;
    private static final double LOW_DISPLACEMENT_METERS = 200.0;

    /**
     * True between start() and stop(); callbacks arriving outside it are dropped.
     */
    public boolean hasActiveTrip = false;
    /**
     * When set, replays hand every motion sample to the recorder.
     */
    public boolean includeAll = false;
    /**
     * Detector id to its prod flag, for the events the native side reports.
     */
    public final Map<String, Boolean> detectorProdValues = new HashMap<String, Boolean>();
    public final EventNotifier eventNotifier = new EventNotifier();
    /**
     * Start timestamp of the recorded trip; events are dispatched with it.
     */
    public long tripStartTimestamp = -1;
    public final SensorBatcher sensorBatcher;
    public final CollisionEventHandler collisionHandler;

    private final Context context;
    private final CentralDataStore store;
    private final CTripProcessor tripProcessor;
    private final TripValidDetector tripValidDetector = new TripValidDetector();
    private final TimedBuffer<GPS> recentGps =
            new TimedBuffer<GPS>((int) (LOW_DISPLACEMENT_WINDOW_MILLIS / 1000), GPS.class);
    private long lastGpsTimestamp = -1;
    private boolean walking = false;
    private boolean dvpEnabled = false;

    private EventRecorder(CentralDataStore store, Context context) {
        this.context = context;
        this.store = store;
        DeviceInfo deviceInfo = DeviceInfo.collect(context);
        CSensors sensors = new CSensors();
        sensors.setAccelerometerAvailable(deviceInfo.isAvailable("accelerometer"));
        sensors.setGpsAvailable(deviceInfo.isAvailable("gps"));
        sensors.setGravityAvailable(deviceInfo.isAvailable("gravity"));
        sensors.setGyroscopeAvailable(deviceInfo.isAvailable("gyroscope"));
        sensors.setMagnetometerAvailable(deviceInfo.isAvailable("magnetometer"));
        sensors.setProximityAvailable(deviceInfo.isAvailable("proximity"));
        CTripProcessor.Config config = new CTripProcessor.Config();
        config.setCountryCode(TripUtil.getCountryCode(context));
        config.setDeviceType(TripTracker.getDeviceType());
        config.setSensors(sensors);
        config.setLoggerConfig(new CLoggerConfig(CLogLevel.LOGLEVEL_INFO, LogcatLoggerSink.INSTANCE));
        TripProcessorCallback callback = new TripProcessorCallback(store);
        callback.eventRecorder = this;
        this.tripProcessor = new CTripProcessor(config, callback);
        this.sensorBatcher = new SensorBatcher(tripProcessor);
        this.collisionHandler = new CollisionEventHandler(store, context);
    }

    public static EventRecorder create(CentralDataStore store, ScheduledExecutorService executor,
                                       Context context) {
        return new EventRecorder(store, context.getApplicationContext());
    }

    public static void logWarning(String message) {
        DebugLogger.warn(TAG, "logWarning", "%s", message);
    }

    public static void logError(String message) {
        DebugLogger.error(TAG, "logError", "%s", message);
    }

    /**
     * Every caller passes false for transit and cycling and no data source: of these detectors
     * only the DVP one is ever asked for.
     */
    public final void start(long timestamp, TripSource tripStartReason,
                            @Nullable CDataSource dataSource, boolean transit, boolean cycling,
                            boolean dvp) {
        if (dvp) {
            logStatus("dvp", tripProcessor.enableDvpDetectorV2());
        }
        dvpEnabled = dvp;
        tripStartTimestamp = timestamp;
        tripValidDetector.startTimestamp = timestamp;
        CTripStartReason startReason;
        if (tripStartReason == null) {
            startReason = CTripStartReason.UNKNOWN;
        } else if (tripStartReason == TripSource.Manual) {
            startReason = CTripStartReason.MANUAL;
        } else {
            startReason = CTripStartReason.AUTO;
        }
        hasActiveTrip = true;
        tripProcessor.startTrip(timestamp, startReason);
    }

    /**
     * Ends the native trip, which may still report a last trail point and events, so the trip
     * stays active until endTrip returns. A null reason counts as unknown.
     */
    public final void stop(long timestamp, @Nullable GPS lastGps, @Nullable TripStopReason reason) {
        sensorBatcher.flush();
        tripProcessor.endTrip(timestamp, lastGps == null ? null : new GpsAdapter(lastGps),
                toEndReason(reason));
        if (dvpEnabled) {
            saveTripFeatures();
        }
        hasActiveTrip = false;
    }

    private static CTripEndReason toEndReason(@Nullable TripStopReason reason) {
        if (reason == null) {
            return CTripEndReason.UNKNOWN;
        }
        switch (reason) {
            case ManualStop:
            case ManualStart:
                return CTripEndReason.MANUAL;
            case WalkingActivity:
            case WalkingDetector:
                return CTripEndReason.WALKING;
            case DriveTimeout:
                return CTripEndReason.TIMEOUT;
            default:
                return CTripEndReason.OTHER;
        }
    }

    /**
     * Stores the features the DVP detector computed, for the prediction request after the trip.
     */
    private void saveTripFeatures() {
        CTripFeatures features = tripProcessor.getTripFeatures();
        CStringList keys = features.keys();
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keys.size(); i++) {
                json.put(keys.get(i), features.value(keys.get(i)));
            }
        } catch (JSONException e) {
            logError("Cannot build trip features: " + e.getMessage());
            return;
        }
        store.save(new TripAdditionalInfo(tripStartTimestamp, json.toString()));
        store.flush(true);
    }

    private static void logStatus(String component, CComponentEnableStatus status) {
        if (status != CComponentEnableStatus.OK) {
            logWarning("Cannot enable " + component + ": " + status.name());
        }
    }

    /**
     * Inaccurate fixes (over 65 m) still reach the native side but not the displacement check.
     */
    public final void recordGps(GPS gps) {
        if (!hasActiveTrip) {
            return;
        }
        restoreGps(gps);
        sensorBatcher.processGps(new GpsAdapter(gps));
    }

    /**
     * A fix of the trip recorded before the process restarted: it counts for validity and
     * displacement only, the trail of the earlier process holding it already.
     */
    public final void restoreGps(GPS gps) {
        tripValidDetector.update(gps);
        if (gps.horizontalAccuracy <= TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS) {
            recentGps.add(gps);
            lastGpsTimestamp = gps.timestamp;
        }
    }

    public final void recordMotion(Motion motion) {
        if (!hasActiveTrip) {
            return;
        }
        sensorBatcher.processMotion(new MotionSample(motion));
    }

    /**
     * Registers a detector of the trip starting at timestamp; Java detectors need nothing more.
     */
    public final void enableDetector(String detectorId, long timestamp, boolean prod) {
        store.save(new DetectorInfo(detectorId, timestamp, prod));
        detectorProdValues.put(detectorId, prod);
    }

    /**
     * Enables a native event detector.
     */
    public final void enableDetector(String detectorId, boolean prod) {
        detectorProdValues.put(detectorId, prod);
        logStatus(detectorId, tripProcessor.enableEventDetector(detectorId));
    }

    /**
     * Enables a native event detector with its data, such as posted speed limits.
     */
    public final void enableDetector(String detectorId, boolean prod, byte[] configData) {
        detectorProdValues.put(detectorId, prod);
        logStatus(detectorId, tripProcessor.enableEventDetector(detectorId, configData));
    }

    public final void disableAllEventDetectors() {
        tripProcessor.disableAllEventDetectors();
    }

    public final void enablePgrDistanceCalculator() {
        logStatus("pgr distance", tripProcessor.enablePgrDistanceCalculator());
    }

    public final void disablePgrDistanceCalculator() {
        tripProcessor.disablePgrDistanceCalculator();
    }

    /**
     * Components such as the trail generator and walking detector go in before start(), for
     * recorders of live drives.
     */
    public final void enableTripTrailGenerator() {
        logStatus("trip trail", tripProcessor.enableTripTrailGenerator());
    }

    public final void enableWalkingDetector() {
        logStatus("walking", tripProcessor.enableWalkingDetector());
    }

    public final CStringList getEnabledComponentsList() {
        return tripProcessor.getEnabledComponentsList();
    }

    public final CTripProcessor.TripSummary getTripSummary() {
        return tripProcessor.getTripSummary();
    }

    public final void setWalking(boolean walking) {
        this.walking = walking;
    }

    public final boolean isWalking() {
        return walking;
    }

    /**
     * Valid until TripValidDetector decides otherwise, 8 minutes into the trip.
     */
    public final boolean isTripValid() {
        return tripValidDetector.validResult != Boolean.FALSE;
    }

    public final boolean isLowDisplacement() {
        if (lastGpsTimestamp - tripStartTimestamp < LOW_DISPLACEMENT_WINDOW_MILLIS) {
            return false;
        }
        List<GPS> window = recentGps.getRange(
                lastGpsTimestamp - LOW_DISPLACEMENT_WINDOW_MILLIS, lastGpsTimestamp);
        GPS first = window.get(0);
        for (GPS gps : window) {
            if (GeoMath.haversineDistance(first.latitude, first.longitude,
                    gps.latitude, gps.longitude) >= LOW_DISPLACEMENT_METERS) {
                return false;
            }
        }
        return true;
    }

    public final boolean isCollisionInProcess() {
        return tripProcessor.isCollisionInProcess();
    }

    /**
     * Publishes events the native side reports. Collisions also go to the collision handler,
     * which saves the sensor data around them and tells the app.
     */
    public final class EventNotifier {
        public final void dispatch(Event event, long tripStartTimestamp) {
            if (event.eventType == EventType.Accident || event.eventType == EventType.NearAccident) {
                collisionHandler.onEvent(event, tripStartTimestamp);
            }
            Intent intent = new Intent(EventManager.getFullEventName(event.eventType));
            intent.putExtra("DATA_POINT_EXTRA_KEY", event);
            intent.putExtra("EventTripStartTimestamp", tripStartTimestamp);
            intent.putExtra("EVENT_DATA_EXTRA_KEY", event.data);
            BroadcastSender.getInstance(context).sendBroadcast(intent);
        }
    }
}
