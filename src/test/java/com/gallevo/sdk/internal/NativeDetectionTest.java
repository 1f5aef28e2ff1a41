package com.gallevo.sdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripTrail;
import com.google.android.gms.location.FakeGms;
import com.google.android.gms.location.LocationRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeDetectionTest {

    @Before
    public void setUp() throws Exception {
        SdkTesting.newProcess();
    }

    @After
    public void tearDownSdk() {
        SdkTesting.await(cb -> Gallevo.teardown(SdkTesting.app(), cb));
    }

    /**
     * The trip processor path: fixes fed to a manual drive go through the speed estimator,
     * TripManager and EventRecorder into the processor; its events are stored and those of prod
     * detectors broadcast, the trip's distance is the sum along its trail and its phone position
     * comes from the summary's mount fraction.
     */
    @Test
    public void driveYieldsEventsTrailAndDistanceFromItsFixes() throws Exception {
        GallevoCore core = setUpDevice(config(EventType.AggressiveAcceleration, "rapid_acceleration_v1", true),
                config(EventType.HardTurn, "hard_turn_v1", false));
        List<Intent> eventBroadcasts = SdkTesting.listen("com.gallevo.sdk.AggressiveAcceleration",
                "com.gallevo.sdk.HardTurn");
        long start = startDrive(core);

        // Speed (m/s) and course (deg) every 500 ms: 10 m/s, +4 m/s2 for 1.5 s, then a 60 deg right
        // turn at 30 deg/s. The speed estimator holds back the last six fixes.
        double[][] fixes = {{10, 0}, {10, 0}, {10, 0}, {10, 0}, {12, 0}, {14, 0}, {16, 0}, {16, 0},
                {16, 15}, {16, 30}, {16, 45}, {16, 60}, {16, 60}, {16, 60}, {16, 60}, {16, 60}, {16, 60},
                {16, 60}, {16, 60}};
        drive(start, fixes);
        SdkTesting.pump(() -> store().getEvents(0, Long.MAX_VALUE, false).size() == 2);

        List<Event> events = store().getEvents(0, Long.MAX_VALUE, false);
        Event acceleration = events.get(0);
        assertEquals(EventType.AggressiveAcceleration, acceleration.eventType);
        Event turn = events.get(1);
        assertEquals(EventType.HardTurn, turn.eventType);
        // Events of prod detectors are broadcast; the others are only stored.
        assertTrue(acceleration.prod && !turn.prod);
        assertEquals(1, eventBroadcasts.size());
        assertEquals(start, eventBroadcasts.get(0).getLongExtra("EventTripStartTimestamp", -1));

        // Five motion samples, one of them while the phone turns (1 rad/s): mounted 4/5 of the time.
        SensorManager sensorManager = (SensorManager) SdkTesting.app().getSystemService(Context.SENSOR_SERVICE);
        SdkTesting.onHandler(() -> {
            for (int i = 0; i < 5; i++) {
                sendSensorEvent(sensorManager, Sensor.TYPE_GYROSCOPE, i == 0 ? 1 : 0, 0, 0);
                sendSensorEvent(sensorManager, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            }
        });
        SdkTesting.pump(() -> store().getRange(Motion.class, 0, Long.MAX_VALUE, -1).size() == 5);
        SdkTesting.onHandler(() -> { });

        // Thirteen fixes were recorded (500..6500 ms); the trip ends once they are past.
        SdkTesting.pump(() -> System.currentTimeMillis() > start + 7000);
        assertTrue(SdkTesting.await(cb -> Gallevo.stopManualDrive(SdkTesting.app(), cb)).isSuccess());
        SdkTesting.pump(() -> !store().getTrips(0, Long.MAX_VALUE, 1).isEmpty());
        Trip trip = store().getTrips(0, Long.MAX_VALUE, 1).get(0);

        List<TripTrail> trail = store().getTripTrailPoints(0, Long.MAX_VALUE);
        double distance = 0;
        for (int i = 1; i < trail.size(); i++) {
            distance += GeoMath.haversineDistance(trail.get(i - 1).latitude, trail.get(i - 1).longitude,
                    trail.get(i).latitude, trail.get(i).longitude);
        }
        assertTrue(distance > 0);
        assertEquals(distance, trip.distance, 1e-6);
        assertEquals(PhonePositionType.Mount, trip.phonePosition);
    }

    private static void sendSensorEvent(SensorManager sensorManager, int type, float x, float y, float z) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    /**
     * Accident detection: 100 Hz acceleration from the device's accelerometer reaches the
     * processor through CollisionMotionManager and SensorBatcher; the collision is stored with its
     * accident id, the sensor data around it is kept, and the app is told.
     */
    @Test
    public void collisionFromAccelerometerIsStoredAndSentToTheApp() throws Exception {
        GallevoCore core = setUpDevice(config(EventType.Accident, "collision_v1", true));
        long start = startDrive(core);
        double[][] positions = drive(start, new double[][] {{10, 90}, {10, 90}, {10, 90}, {10, 90}, {10, 90},
                {10, 90}, {10, 90}, {10, 90}, {10, 90}, {10, 90}});
        SdkTesting.pump(() -> store().getGpsPoints(0, Long.MAX_VALUE).size() == 4);
        SdkTesting.onHandler(() -> { });

        // One second at 100 Hz, resting at 1 g, with a 5 g knock for 50 ms in the middle.
        SensorManager sensorManager = (SensorManager) SdkTesting.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        long base = SystemClock.elapsedRealtimeNanos();
        SdkTesting.onHandler(() -> {
            for (int i = 0; i < 100; i++) {
                float z = i >= 50 && i < 55 ? 49.05f : 9.81f;
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[] {0, 0, z})
                        .setTimestamp(base + i * 10000000L).build(), accelerometer);
            }
        });
        SdkTesting.pump(() -> !SdkTesting.sentToApp(DriveIntents.ACCIDENT_INTENT).isEmpty());

        List<Event> events = store().getEvents(0, Long.MAX_VALUE, false);
        assertEquals(1, events.size());
        Event accident = events.get(0);
        assertEquals(EventType.Accident, accident.eventType);
        AccidentInfo info = SdkTesting.sentToApp(DriveIntents.ACCIDENT_INTENT).get(0).getParcelableExtra("data");
        assertEquals(accident.timestamp, info.timestampMillis);
        assertEquals(new JSONObject(accident.data).getString("accidentId"), info.accidentId);
        assertEquals(String.valueOf(start), info.driveId);
        assertEquals("trip-1", info.trackingId);
        assertEquals(positions[0][0], info.location.latitude, 1e-9);
        // The raw samples recorded within 10 s of the accident are saved with it; it began at the
        // knock's first sample.
        List<AccidentRawAccelerometer> knock = new ArrayList<>();
        for (AccidentRawAccelerometer sample : store().getRange(AccidentRawAccelerometer.class, 0, Long.MAX_VALUE, -1)) {
            assertTrue(Math.abs(sample.timestamp - accident.timestamp) <= 10000);
            if (sample.accelerationZ > 40) {
                knock.add(sample);
            }
        }
        assertEquals(5, knock.size());
        assertEquals(knock.get(0).timestamp, accident.timestamp);
    }

    /**
     * The ended drive is analyzed after it is saved: its speed limits are asked of the backend
     * (which answers what it holds for this driver and trip) and kept, the trip is scored and marked
     * analyzed, and the app gets drive_analyzed.
     */
    @Test
    public void endedDriveIsAnalyzedWithSpeedLimitsFromTheBackend() throws Exception {
        String backend = SdkTesting.startBackend();
        GallevoCore core = setUpDevice(config(EventType.OverSpeeding, "overspeeding_posted_speeds_v1", true));
        long start = startDrive(core);
        String driverId = AuthState.getInstance(SdkTesting.app()).getDriverId();
        byte[] limits = ("{\"speed_limits\":[{\"timestamp\":" + start + ",\"limit_mps\":13.9}]}")
                .getBytes(StandardCharsets.UTF_8);
        Path answer = Paths.get(backend, "speed", driverId + "_" + start + ".bin");
        Files.createDirectories(answer.getParent());
        Files.write(answer, limits);
        drive(start, new double[][] {{15, 0}, {15, 0}, {15, 0}, {15, 0}, {15, 0}, {15, 0}, {15, 0}, {15, 0},
                {15, 0}, {15, 0}, {15, 0}, {15, 0}});
        SdkTesting.pump(() -> store().getGpsPoints(0, Long.MAX_VALUE).size() == 6
                && System.currentTimeMillis() > start + 3500);
        assertTrue(SdkTesting.await(cb -> Gallevo.stopManualDrive(SdkTesting.app(), cb)).isSuccess());
        SdkTesting.pump(() -> !SdkTesting.sentToApp(DriveIntents.DRIVE_ANALYZED_INTENT).isEmpty());

        Trip trip = store().getTrips(start, start, 1).get(0);
        assertEquals(Trip.State.ANALYZED, trip.state);
        Intent analyzed = SdkTesting.sentToApp(DriveIntents.DRIVE_ANALYZED_INTENT).get(0);
        assertEquals(driverId, analyzed.getStringExtra(DriveIntents.DRIVER_ID_EXTRA));
        assertEquals(start, ((Trip) analyzed.getParcelableExtra("data")).timestamp);
        String request = null;
        for (String line : Files.readAllLines(Paths.get(backend, "speed", "requests.jsonl"))) {
            if (line.contains("\"timestamp\":" + start)) {
                request = line;
            }
        }
        JSONObject query = new JSONObject(request);
        assertEquals(driverId, query.getString("driver_id"));
        assertEquals(2, query.getJSONArray("trail").length());
        List<SpeedLimitDataPoint> kept = store().getRange(SpeedLimitDataPoint.class, start, start, -1);
        assertEquals(1, kept.size());
        assertArrayEquals(limits, kept.get(0).speedLimitData);
        assertEquals(1, store().getTripInsights(start, start).size());
    }

    /**
     * The app's DriveInfo of an analyzed drive over its posted limit: a score of 0 to 100 lowered by
     * the drive's speeding event, and that event's limit and speeds in m/s.
     */
    @Test
    public void analyzedDriveReachesTheAppWithItsScoreAndSpeeds() throws Exception {
        String backend = SdkTesting.startBackend();
        setUpDevice(config(EventType.OverSpeeding, "overspeeding_posted_speeds_v1", true));
        long start = System.currentTimeMillis() - 600000;
        Path answer = Paths.get(backend, "speed", AuthState.getInstance(SdkTesting.app()).getDriverId()
                + "_" + start + ".bin");
        Files.createDirectories(answer.getParent());
        Files.write(answer, ("{\"speed_limits\":[{\"timestamp\":" + start + ",\"limit_mps\":4.0}]}")
                .getBytes(StandardCharsets.UTF_8));
        savedTrip(start, TripSource.Manual, true);
        Thread analysis = new Thread(new TripAnalyzerTask(SdkTesting.app(), store()));
        analysis.start();
        SdkTesting.pump(() -> !analysis.isAlive());
        SdkTesting.onHandler(() -> { });

        DriveInfo info = new DriveInfo();
        Intent analyzed = SdkTesting.sentToApp(DriveIntents.DRIVE_ANALYZED_INTENT).get(0);
        assertTrue(DriveIntents.fillDriveInfo(analyzed, info));
        assertTrue(info.score.gallevoScore >= 0 && info.score.gallevoScore < 100);
        assertEquals(1, info.events.size());
        GallevoEvent.SpeedingInfo speeding = info.events.get(0).speedingInfo;
        assertEquals(4.0, speeding.speedLimit, 1e-9);
        assertEquals(10.0, speeding.maxSpeed, 1e-9);
        assertEquals(104 / 11.0, speeding.avgSpeed, 1e-9);
    }

    /**
     * Post-trip branches: an invalid trip is scored and marked analyzed without telling the app; a
     * trip over a day old is analyzed without asking for speed limits; for a recent one the backend
     * holds no limits ("none"), so none are kept and the trip is still analyzed.
     */
    @Test
    public void postTripAnalysisTakesTheBranchOfEachTrip() throws Exception {
        String backend = SdkTesting.startBackend();
        setUpDevice(config(EventType.OverSpeeding, "overspeeding_posted_speeds_v1", true));
        long now = System.currentTimeMillis();
        Trip invalid = savedTrip(now - 3600000, TripSource.Auto, false);
        Trip old = savedTrip(now - 2 * 86400000, TripSource.Manual, true);
        Trip recent = savedTrip(now - 600000, TripSource.Manual, true);

        Thread analysis = new Thread(new TripAnalyzerTask(SdkTesting.app(), store()));
        analysis.start();
        SdkTesting.pump(() -> !analysis.isAlive());
        SdkTesting.onHandler(() -> { });

        for (Trip trip : new Trip[] {invalid, old, recent}) {
            assertEquals(Trip.State.ANALYZED, store().getTrips(trip.timestamp, trip.timestamp, 1).get(0).state);
            assertEquals(1, store().getTripInsights(trip.timestamp, trip.timestamp).size());
        }
        List<Long> analyzed = new ArrayList<>();
        for (Intent intent : SdkTesting.sentToApp(DriveIntents.DRIVE_ANALYZED_INTENT)) {
            analyzed.add(((Trip) intent.getParcelableExtra("data")).timestamp);
        }
        assertEquals(Arrays.asList(old.timestamp, recent.timestamp), analyzed);
        String requests = new String(Files.readAllBytes(Paths.get(backend, "speed", "requests.jsonl")),
                StandardCharsets.UTF_8);
        assertTrue(requests.contains("\"timestamp\":" + recent.timestamp));
        assertFalse(requests.contains("\"timestamp\":" + old.timestamp));
        assertTrue(store().getRange(SpeedLimitDataPoint.class, 0, Long.MAX_VALUE, -1).isEmpty());
    }

    /**
     * A trip of ten minutes ended as the SDK ends one, with a fix a minute at 9 and 10 m/s in turn
     * as its trail.
     */
    private static Trip savedTrip(long start, TripSource source, boolean valid) {
        TripTracker tracker = TripTracker.create(start, source == TripSource.Manual ? "trip" : null, null, null,
                source, SdkTesting.app());
        for (int minute = 0; minute <= 10; minute++) {
            store().save(SdkTesting.gps(start + minute * 60000L, 52.0 + minute * 0.005, 9 + minute % 2, 5));
        }
        tracker.endTrip(valid ? "ManualStop" : "DriveTimeout", valid, store(), start + 600000);
        store().save(tracker.trip);
        store().flush(true);
        return tracker.trip;
    }

    /**
     * The scorer is given the events of configured prod detectors only (a scoring without the
     * others' events gives the same result), and no hard turn detector when the turn counts are
     * unknown, which leaves hard turns unrated.
     */
    @Test
    public void tripScorerScoresOnlyConfiguredProdDetectors() throws Exception {
        setUpDevice(config(EventType.HardBrake, "sdk_hard_brake_v1", true),
                config(EventType.HardTurn, "hard_turn_v1", true),
                config(EventType.PhoneUse, "sdk_phoneuse_v1", false));
        Trip trip = new Trip();
        trip.numLeftTurns = 8;
        trip.numRightTurns = 12;
        List<Event> counted = new ArrayList<>();
        addEvents(counted, 3, EventType.HardBrake, "sdk_hard_brake_v1");
        addEvents(counted, 2, EventType.HardTurn, "hard_turn_v1");
        List<Event> events = new ArrayList<>(counted);
        addEvents(events, 5, EventType.PhoneUse, "sdk_phoneuse_v1");
        addEvents(events, 2, EventType.OverSpeeding, "sdk_speeding_v1");

        TripInsight insight = TripScorer.scoreTrip(SdkTesting.app(), trip, events);
        assertEquals(TripScorer.scoreTrip(SdkTesting.app(), trip, counted).toString(), insight.toString());
        assertTrue(insight.hardTurnRating != StarRating.NA);
        trip.numLeftTurns = -1;
        assertEquals(StarRating.NA, TripScorer.scoreTrip(SdkTesting.app(), trip, events).hardTurnRating);
    }

    private static void addEvents(List<Event> events, int count, EventType type, String detectorId) {
        for (int i = 0; i < count; i++) {
            events.add(new Event.EventBuilder(type, detectorId, 2000 + i, true).buildEvent());
        }
    }

    /**
     * HardBrakeDetector, fed the drive's fixes as the GPS broadcast carries them: a 30 s window is
     * judged once a fix is a window past it; a gentle slowdown (-1 m/s2) is no hard brake, a stop
     * from 17 m/s at -5 m/s2 is one, at its fixes.
     */
    @Test
    public void hardBrakeDetectorJudgesEachWindowOfFixes() throws Exception {
        setUpDevice(config(EventType.HardBrake, "sdk_hard_brake_v1", true));
        long start = System.currentTimeMillis() - 3600000;
        EventRecorder recorder = EventRecorder.create(store(), null, SdkTesting.app());
        EventManager eventManager = new EventManager(SdkTesting.app(), store(),
                AuthState.getInstance(SdkTesting.app()).getBinarySdkConfig(), recorder);
        eventManager.startEventDetection(start);
        double speed = 20, lat = 52.0;
        for (int t = 0; t <= 95; t++) {
            speed = t >= 10 && t <= 12 ? speed - 1 : t >= 35 && t <= 37 ? speed - 5 : speed;
            lat += speed / 111195.0;
            Intent intent = new Intent("com.gallevo.sdk.GPS");
            intent.putExtra("DATA_POINT_EXTRA_KEY", SdkTesting.gps(start + t * 1000L, lat, speed, 5));
            BroadcastSender.getInstance(SdkTesting.app()).sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            // The slowdown's window [0, 30 s] is judged at 61 s, the stop's [30, 60 s] at 91 s.
            if (t == 62 || t == 90) {
                assertTrue(store().getEvents(0, Long.MAX_VALUE, false).isEmpty());
            } else if (t == 91) {
                assertEquals(1, store().getEvents(0, Long.MAX_VALUE, false).size());
            }
        }
        eventManager.stopEventDetection(start + 96000);

        List<Event> events = store().getEvents(0, Long.MAX_VALUE, false);
        assertEquals(1, events.size());
        Event brake = events.get(0);
        assertEquals(EventType.HardBrake, brake.eventType);
        assertTrue(brake.prod);
        assertTrue(brake.timestamp >= start + 34000 && brake.timestamp <= start + 38000);
        assertTrue(new JSONObject(brake.data).getDouble("magnitude_mps2") >= 3.6);
    }

    /**
     * SpeedingDetector, run by post-trip event detection over the stored fixes: more than 15 s
     * above 33.52 m/s is overspeeding, from the fix before the first fast one to the last fast one;
     * a shorter span is not; a gap over a minute ends a span; a span open at the end closes there.
     */
    @Test
    public void speedingDetectorReportsLongSpansOverTheThreshold() throws Exception {
        setUpDevice(config(EventType.OverSpeeding, "sdk_speeding_v1", true));
        long start = System.currentTimeMillis() - 3600000;
        double lat = 52.0;
        for (int t = 0; t <= 170; t++) {
            if (t > 60 && t < 150) {
                continue;
            }
            boolean fast = (t >= 10 && t < 30) || (t >= 40 && t < 50) || t >= 150;
            double speed = fast ? 36 : 30;
            lat += speed / 111195.0;
            store().save(SdkTesting.gps(start + t * 1000L, lat, speed, 5));
        }
        store().flush(true);
        EventRecorder recorder = EventRecorder.create(store(), null, SdkTesting.app());
        EventManager eventManager = new EventManager(SdkTesting.app(), store(),
                AuthState.getInstance(SdkTesting.app()).getBinarySdkConfig(), recorder);
        eventManager.startSpeedingEventDetection(null, start);
        eventManager.stopEventDetection(start + 171000);

        List<Event> events = store().getEvents(0, Long.MAX_VALUE, false);
        assertEquals(2, events.size());
        assertEquals(start + 9000, events.get(0).timestamp);
        assertEquals(start + 29000, events.get(0).timestampEnd);
        JSONObject data = new JSONObject(events.get(0).data);
        assertEquals(36 * 2.237414543194531, data.getDouble("user_speed_mph"), 1e-6);
        assertEquals(75.0, data.getDouble("speed_limit_mph"), 1e-9);
        assertEquals(start + 150000, events.get(1).timestamp);
        assertEquals(start + 170000, events.get(1).timestampEnd);
        assertEquals("sdk_speeding_v1", events.get(1).eventDetectorId);
    }

    /**
     * The settings' event configs: entries under a supported detector id stay; others, if prod, are
     * moved to the library's default detector of their type (the SDK's own for phone taps), or
     * dropped when there is none; non-prod and incomplete ones are dropped.
     */
    @Test
    public void eventConfigsKeepOnlySupportedDetectors() {
        EventConfigList list = eventConfigList(
                config(EventType.AggressiveAcceleration, "rapid_acceleration_v1", true),
                config(EventType.HardBrake, "sdk_hard_brake_v1", false),
                config(EventType.HardTurn, "turns_v0", true),
                config(EventType.PhoneTap, "taps_v0", true),
                config(EventType.PhoneUse, "phone_v0", true),
                config(EventType.Accident, "crash_v0", false),
                config(null, "overspeeding_v1_external", true));

        Map<String, EventConfig> valid = new HashMap<>();
        for (EventConfig config : ValueFilter.getValidEntries(list)) {
            valid.put(config.name, config);
        }
        assertEquals(new HashSet<>(Arrays.asList("rapid_acceleration_v1", "sdk_hard_brake_v1", "hard_turn_v1",
                "sdk_phone_tap_v1")), valid.keySet());
        assertEquals(EventType.HardTurn, valid.get("hard_turn_v1").eventType);
        assertEquals(Boolean.FALSE, valid.get("sdk_hard_brake_v1").prod);
        assertTrue(ValueFilter.getValidEntries(new EventConfigList.Builder().build()).isEmpty());
    }

    private static CentralDataStore store() {
        return CentralDataStore.getInstance();
    }

    /** A phone with its sensors, the SDK set up (detection off) with the given event configs. */
    private static GallevoCore setUpDevice(EventConfig... configs) throws Exception {
        addDeviceSensors();
        DetectionSettings.Builder settings = SdkTesting.settings();
        settings.eventConfigList = eventConfigList(configs);
        return SdkTesting.setUpBehindLicence(new GallevoConfiguration("sdk-key-under-test", "driver-1", null,
                GallevoDriveDetectionMode.AUTO_OFF), settings.build());
    }

    /** The settings' event configs, each under its detector id. */
    private static EventConfigList eventConfigList(EventConfig... configs) {
        Map<String, EventConfig> byId = new HashMap<>();
        for (EventConfig config : configs) {
            byId.put(config.name, config);
        }
        FormData.Builder form = new FormData.Builder();
        form.eventConfigs = byId;
        EventConfigList.Builder list = new EventConfigList.Builder();
        list.formData = form.build();
        return list.build();
    }

    /** Starts a manual drive and waits for its location updates; returns the drive's start. */
    private static long startDrive(GallevoCore core) {
        assertTrue(SdkTesting.await(cb -> Gallevo.startDrive(SdkTesting.app(), "trip-1", cb)).isSuccess());
        SdkTesting.pump(() -> SdkTesting.locationRequested(LocationRequest.PRIORITY_HIGH_ACCURACY));
        return core.getActiveDriveInfo().startTimeMillis;
    }

    /**
     * Feeds fixes every 500 ms from start (speed m/s, course deg), each moving speed * 0.5 s along
     * its course from 52N 4E; returns their positions.
     */
    private static double[][] drive(long start, double[][] fixes) {
        double[][] positions = new double[fixes.length][];
        double lat = 52.0, lon = 4.0;
        for (int k = 0; k < fixes.length; k++) {
            double meters = fixes[k][0] * 0.5;
            lat += meters * Math.cos(Math.toRadians(fixes[k][1])) / 111195.0;
            lon += meters * Math.sin(Math.toRadians(fixes[k][1])) / (111195.0 * Math.cos(Math.toRadians(lat)));
            positions[k] = new double[] {lat, lon};
            Location location = new Location("fused");
            location.setTime(start + 500L * (k + 1));
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setSpeed((float) fixes[k][0]);
            location.setBearing((float) fixes[k][1]);
            location.setAccuracy(5);
            FakeGms.sendLocation(SdkTesting.app(), location);
        }
        return positions;
    }

    /** A phone's sensors: accelerometer (8 g), gyroscope, gravity, magnetometer, and GPS. */
    private static void addDeviceSensors() {
        Context app = SdkTesting.app();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensor).setMaximumRange(78.4f);
            shadowOf(sensorManager).addSensor(sensor);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(SdkTesting.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static EventConfig config(EventType type, String detectorId, boolean prod) {
        EventConfig.EventConfigBuilder config = new EventConfig.EventConfigBuilder();
        config.eventType = type;
        config.name = detectorId;
        config.prod = prod;
        return config.build();
    }
}
