/*
 * Checks trip detection in two ways. End-to-end tests call setUpSdk to get a set-up core with one
 * start-detection mode, feed it fused fixes and activity readings through FakeGms or passive fixes
 * through the LocationManager shadow, and use SdkTesting.pump to run services and loopers until
 * the broadcast transitions or the intents to the app show the outcome. Unit tests build drive
 * states directly and call onGPS, onActivity or onMotion with made-up fixes to probe each
 * threshold. Every test begins with newProcess and ends with a teardown. The fields core and
 * transitionEvents are filled only by setUpSdk.
 */
package com.gallevo.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.receiver.WakeupReceiver;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FakeGms;
import com.google.android.gms.location.LocationRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Trip detection, run as the program runs it, behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class TripDetectionTest {

    /**
     * Set only by setUpSdk, so manager() and savedTrips() work only in tests that call it.
     */
    private GallevoCore core;
    /**
     * Running latitude in degrees, moved north by drive and noPowerFix; the wake-up test also
     * advances it past its stored fixes so live fixes carry on from there.
     */
    private double latitude = 37.0;
    /**
     * Time of the last fix handed in. drive adds stepMillis per fix, and noPowerFix waits until
     * the wall clock is 500 ms past it, so tests reset it to Clock.getTimestamp() before each run
     * of fixes.
     */
    private long fixTime;

    @Before
    public void setUp() throws Exception {
        // Must come first, so that an earlier test's singletons and fakes are gone before the
        // permission is granted and the SDK is set up.
        SdkTesting.newProcess();
        // Granted before any setup, so the SDK sees fine location allowed when it starts.
        shadowOf(SdkTesting.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixTime = Clock.getTimestamp();
    }

    @After
    public void tearDown() {
        // Runs even after tests that never set up the SDK or already tore it down; the result is
        // awaited but not checked.
        SdkTesting.await(cb -> Gallevo.teardown(SdkTesting.app(), cb));
    }

    /**
     * Filled from setUpSdk on by a receiver registered there; still null in tests that skip
     * setUpSdk, where transitions() would throw.
     */
    private List<Intent> transitionEvents;

    /** The state machine's transitions, "FROM>TO", as it broadcasts them. */
    private List<String> transitions() {
        // Rebuilt on every call, so the conditions passed to pump see transitions as they arrive.
        List<String> transitions = new ArrayList<>();
        for (Intent intent : transitionEvents) {
            TripTransitionEvent event = (TripTransitionEvent)
                    intent.getSerializableExtra("trip_state_machine_transition_event");
            transitions.add(event.from + ">" + event.to);
        }
        return transitions;
    }

    private void setUpSdk(TripStartDetectionMode mode) throws Exception {
        // Registered before setup, so even the first transition after setup is captured; the
        // no-Google test checks that first one.
        transitionEvents = SdkTesting.listen("trip_state_machine_transition_event");
        DetectionSettings.Builder settings = SdkTesting.settings();
        TripDetectionSdkConfig.TripDetectionSdkConfigBuilder start =
                new TripDetectionSdkConfig.TripDetectionSdkConfigBuilder();
        // The start-detection mode is carried in the settings stored as an authentication
        // response, so each test picks its mode here.
        start.tripStartDetectionModeAndroid = mode;
        settings.tripStartDetectionSetting = start.build();
        // The configuration runs in AUTO_ON mode under the driver id driver-1.
        core = SdkTesting.setUpBehindLicence(SdkTesting.configuration("driver-1"), settings.build());
    }

    /** Fused-location fixes, stepMillis apart, moving north at speed (m/s). */
    private int drive(int count, long stepMillis, double speed) {
        int delivered = 0;
        for (int i = 0; i < count; i++) {
            fixTime += stepMillis;
            // Converts metres to degrees at 111195 m per degree. For example, 15 m/s over 1000 ms
            // moves 15 m, which is 15 / 111195 ≈ 1.35e-4 degrees.
            latitude += speed * stepMillis / 1000.0 / 111195.0;
            Location location = new Location("fused");
            location.setTime(fixTime);
            // Stamped with the current elapsed realtime, so the fix counts as fresh when it
            // arrives.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setLatitude(latitude);
            location.setLongitude(-122.0);
            location.setSpeed((float) speed);
            location.setBearing(0);
            location.setAccuracy(5);
            // Adds up the count FakeGms reports as delivered; the manual-drive test asserts it is
            // above zero.
            delivered += FakeGms.sendLocation(SdkTesting.app(), location);
            // pump checks its condition before looping, so a condition that is already true skips
            // the loop and only idles the main looper once; started services are not run here.
            SdkTesting.pump(() -> true);
        }
        return delivered;
    }

    private TripManager manager() {
        // Null while no detection is under way, and the tests read it as exactly that signal.
        return core.getTripManager();
    }

    private List<Trip> savedTrips() {
        // Reads trips over the whole range of timestamps, from 0 to Long.MAX_VALUE.
        return core.getDataStore().getTrips(0, Long.MAX_VALUE, 10);
    }

    /** The first saved drive, checked to have started and ended for these reasons and to have moved. */
    private Trip savedDrive(TripSource startReason, String endReason) {
        // Throws if nothing was saved, so a drive that never ended fails here.
        Trip trip = savedTrips().get(0);
        assertEquals(startReason, trip.tripStartReason);
        assertEquals(endReason, trip.tripEndReason);
        // The drives here cover far more than 50; for example, 12 fixes at 15 m/s one second apart
        // move 180 m.
        assertTrue("distance " + trip.distance, trip.distance > 50);
        return trip;
    }

    private static void inVehicle(int confidence) {
        inVehicle(confidence, Clock.getTimestamp());
    }

    private static void inVehicle(int confidence, long time) {
        // A single IN_VEHICLE reading at the given confidence and time.
        FakeGms.sendActivity(SdkTesting.app(), Collections.singletonList(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence)), time);
        SdkTesting.pump(() -> true);
        // The empty task runs only after any work already queued on the SDK's handler thread, so
        // once it returns, the reading has been handled there.
        SdkTesting.onHandler(() -> { });
    }

    @Test
    public void inVehicleActivityThenFastFixesStartADriveThatAutoOffEnds() throws Exception {
        setUpSdk(TripStartDetectionMode.Default);
        // High-accuracy mode is needed, since another test shows that battery-saving mode keeps an
        // IN_VEHICLE reading from starting a detection.
        Settings.Secure.putInt(SdkTesting.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Waits until the SDK has asked for activity updates before any reading is sent.
        SdkTesting.pump(FakeGms::hasActivityUpdates);
        // 40 alone is below 48; with the previous 40 the weighted sum 2*40+40 reaches 120.
        inVehicle(40);
        assertNull(manager());
        inVehicle(40);
        // The second reading starts a detection, which asks for locations.
        SdkTesting.pump(() -> manager() != null && !FakeGms.getLocationRequests().isEmpty());

        fixTime = Clock.getTimestamp();
        // Sends 12 fixes one second apart at 15 m/s, 180 m in all.
        drive(12, 1000, 15);
        SdkTesting.pump(() -> transitions().contains("MAYBE_IN_DRIVE>IN_DRIVE"));
        assertEquals(1, SdkTesting.sentToApp(DriveIntents.DRIVE_START_INTENT).size());

        // Switching to AUTO_OFF ends the drive with the end reason "AutoOff", the same reason the
        // unit test expects from getStateFor(AUTO_OFF).
        assertTrue(SdkTesting.await(cb -> Gallevo.setDriveDetectionMode(SdkTesting.app(),
                GallevoDriveDetectionMode.AUTO_OFF, cb)).isSuccess());
        SdkTesting.pump(() -> transitions().contains("IN_DRIVE>END"));
        assertEquals(1, SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).size());
        savedDrive(TripSource.GoogleActivity, "AutoOff");
    }

    @Test
    public void manualDriveStartsOnceAndIsSavedWithItsDistanceOnStop() throws Exception {
        setUpSdk(TripStartDetectionMode.Default);
        assertTrue(SdkTesting.await(cb -> Gallevo.startDrive(SdkTesting.app(), "trip-1", cb)).isSuccess());
        // A second start with the same tracking id also succeeds, but the next line shows it sends
        // no second start intent.
        assertTrue(SdkTesting.await(cb -> Gallevo.startDrive(SdkTesting.app(), "trip-1", cb)).isSuccess());
        assertEquals(1, SdkTesting.sentToApp(DriveIntents.DRIVE_START_INTENT).size());
        SdkTesting.pump(() -> !FakeGms.getLocationRequests().isEmpty());
        // A manual drive runs from its start to its stop (wall clock): its fixes lie between.
        fixTime = Clock.getTimestamp();
        // 14 fixes 500 ms apart at 40 m/s, 20 m each, 280 m in all.
        assertTrue(drive(14, 500, 40) > 0);
        // The fixes were stamped up to 7 s ahead of the wall clock, so this waits until the stop
        // falls after the last fix.
        SdkTesting.pump(() -> Clock.getTimestamp() > fixTime);

        assertTrue(SdkTesting.await(cb -> Gallevo.stopManualDrive(SdkTesting.app(), cb)).isSuccess());
        SdkTesting.pump(() -> SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).size() == 1);
        List<Trip> trips = savedTrips();
        assertEquals(1, trips.size());
        assertEquals("trip-1", trips.get(0).trackingId);
        assertEquals("ManualStop", trips.get(0).tripEndReason);
        // Well over 100, since the drive moved 280 m.
        assertTrue("distance " + trips.get(0).distance, trips.get(0).distance > 100);
        assertNotNull(SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).get(0).getParcelableExtra("data"));
    }

    @Test
    public void mockAccidentDuringADriveIsBroadcastToTheApp() throws Exception {
        setUpSdk(TripStartDetectionMode.Default);
        // With no drive running, the mock accident fails.
        GallevoOperationResult noDrive = SdkTesting.await(cb -> Gallevo.triggerMockAccident(
                SdkTesting.app(), GallevoAccidentConfidence.HIGH, cb));
        assertEquals(GallevoErrorCode.MOCK_ACCIDENT_ERROR, noDrive.getErrorCode());
        assertTrue(SdkTesting.await(cb -> Gallevo.startDrive(SdkTesting.app(), "trip-2", cb)).isSuccess());
        SdkTesting.pump(() -> !FakeGms.getLocationRequests().isEmpty());
        // With a drive started but no fix yet, it fails with the same error code.
        GallevoOperationResult noFix = SdkTesting.await(cb -> Gallevo.triggerMockAccident(
                SdkTesting.app(), GallevoAccidentConfidence.HIGH, cb));
        assertEquals(GallevoErrorCode.MOCK_ACCIDENT_ERROR, noFix.getErrorCode());

        fixTime = Clock.getTimestamp();
        drive(11, 1000, 15);
        // The drive takes its fixes on the SDK's handler thread: the accident comes after the last.
        CountDownLatch taken = new CountDownLatch(1);
        // Posted after the tasks that took the fixes, so the latch opens only once they have run.
        new Handler(HandlerHolder.getLooper()).post(taken::countDown);
        SdkTesting.pump(() -> taken.getCount() == 0 && Gallevo.getActiveDriveInfo().currentLocation != null);
        assertTrue(SdkTesting.await(cb -> Gallevo.triggerMockAccident(SdkTesting.app(),
                GallevoAccidentConfidence.HIGH, cb)).isSuccess());
        List<Intent> accidents = SdkTesting.sentToApp(DriveIntents.ACCIDENT_INTENT);
        assertEquals(1, accidents.size());
        AccidentInfo accident = accidents.get(0).getParcelableExtra("data");
        assertEquals(GallevoAccidentConfidence.HIGH, accident.confidence);
        assertEquals("trip-2", accident.trackingId);
        // The accident's drive id is the active drive's start time written as a decimal string.
        assertEquals("" + Gallevo.getActiveDriveInfo().startTimeMillis, accident.driveId);
        // The accident is placed at the drive's current location.
        assertEquals(Gallevo.getActiveDriveInfo().currentLocation.latitude, accident.location.latitude, 1e-9);
        assertNotNull(accident.accidentId);
    }

    /**
     * One passive fix, handed in as the host does through Android's LocationManager, which
     * broadcasts it to the SDK's manifest receiver. The receiver dates a fix by its
     * elapsed-realtime age against the wall clock as it receives it, and drops a fix less than
     * half a second after the last, so each fix is handed over half a second after the previous
     * one was received.
     */
    private void noPowerFix(double metersPerFix, float speed) {
        final long next = fixTime + 500;
        // Waits 500 ms of wall clock after the previous fix, because the receiver drops fixes
        // closer together than that.
        SdkTesting.pump(() -> Clock.getTimestamp() >= next);
        latitude += metersPerFix / 111195.0;
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        // Stamped with the wall clock at hand-over, since the receiver dates a fix against the
        // time it receives it.
        location.setTime(Clock.getTimestamp());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(-122.0);
        location.setSpeed(speed);
        location.setAccuracy(20);
        // Robolectric passes the fix to the receivers registered for the passive provider, the
        // SDK's among them.
        shadowOf(locationManager()).simulateLocation(location);
        // Taken after the hand-over, so the next call's 500 ms wait counts from this fix.
        fixTime = Clock.getTimestamp();
        SdkTesting.pump(() -> true);
    }

    private static LocationManager locationManager() {
        return (LocationManager) SdkTesting.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void noPowerFixesThatMove200mStartADriveThatWalkingEndsAndAFixAtRestStartsNoOther() throws Exception {
        setUpSdk(TripStartDetectionMode.FallbackNoPowerLocation);
        // Waits until the SDK has registered for passive fixes, otherwise the simulated fixes
        // reach no one.
        SdkTesting.pump(() -> !shadowOf(locationManager())
                .getLegacyLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());
        fixTime = Clock.getTimestamp();
        // At most 16 fixes of 30 m, 480 m in all; the loop stops as soon as a detection has
        // started.
        for (int i = 0; i < 16 && manager() == null; i++) {
            noPowerFix(30, 30);
        }
        SdkTesting.pump(() -> manager() != null
                && SdkTesting.locationRequested(LocationRequest.PRIORITY_HIGH_ACCURACY));

        fixTime = Clock.getTimestamp();
        drive(12, 1000, 15);
        SdkTesting.pump(() -> transitions().contains("MAYBE_IN_DRIVE>IN_DRIVE"));
        // Up to 40 slow fixes 5 s apart at 1.5 m/s, 7.5 m each, which is 200 s at most; the
        // walking state ends after 60 s, as the unit test below shows.
        for (int i = 0; i < 40 && !transitions().contains("DRIVE_ENDING_BY_WALKING>END"); i++) {
            drive(1, 5000, 1.5);
            SdkTesting.onHandler(() -> { });
        }
        // The message lists every transition when the assertion fails.
        assertTrue(transitions().toString(), transitions().contains("IN_DRIVE>DRIVE_ENDING_BY_WALKING"));
        SdkTesting.pump(() -> SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).size() == 1);
        savedDrive(TripSource.NoPowerLocationDisplacement, "WalkingDetector");

        // The fixes that started the drive are not heard again: a fix at rest starts nothing.
        SdkTesting.pump(() -> manager() == null);
        List<String> ended = transitions();
        fixTime = Clock.getTimestamp();
        // A fix that does not move, sent half a second after the previous one.
        noPowerFix(0, 0);
        SdkTesting.onHandler(() -> { });
        assertNull(manager());
        // No transition after the end shows the fix at rest started no detection.
        assertEquals(ended, transitions());
    }

    @Test
    public void noGoogleModeWaitsOnHighPowerFixesAndEndsAParkedDriveOnLowDisplacement() throws Exception {
        setUpSdk(TripStartDetectionMode.NoGoogleActivityRecognitionMode);
        // In this mode a detection is waiting with high-power locations right after setup, with no
        // activity reading sent.
        SdkTesting.pump(() -> manager() != null
                && SdkTesting.locationRequested(LocationRequest.PRIORITY_HIGH_ACCURACY));
        assertEquals(false, FakeGms.hasActivityUpdates());
        fixTime = Clock.getTimestamp();
        // 14 fixes at 10 m/s, 140 m in all.
        drive(14, 1000, 10);
        SdkTesting.pump(() -> transitions().contains("MAYBE_IN_DRIVE>IN_DRIVE"));
        assertEquals("HIGH_POWER_READY_FOR_DRIVE>MAYBE_IN_DRIVE", transitions().get(0));
        // Kept so the saved trip's timestamp can be compared with it after the drive ends.
        long start = Gallevo.getActiveDriveInfo().startTimeMillis;
        // Parked: after 120 s without driving speed the drive is ending; 300 s into the trip
        // every fix of the last 300 s lies within 200 m.
        for (int i = 0; i < 40 && !transitions().contains("DRIVE_ENDING>END"); i++) {
            // Fixes at speed 0, 20 s apart, capped at 40 of them, 800 s in all, which is more than
            // the 300 s the ending needs.
            drive(1, 20000, 0);
            SdkTesting.onHandler(() -> { });
        }
        SdkTesting.pump(() -> SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).size() == 1);
        assertEquals(start, savedDrive(TripSource.NoActivityDisplacement, "LowDisplacement").timestamp);
        // The next drive is waited for again.
        SdkTesting.pump(() -> transitions().contains("DRIVE_ENDING>END") && manager() != null);
    }

    @Test
    public void wakeupAlarmResumesAPartialTripLeftByAKilledProcess() throws Exception {
        setUpSdk(TripStartDetectionMode.Default);
        // Ten minutes ago, so the stored fixes lie in the past.
        long partialStart = Clock.getTimestamp() - 10 * 60 * 1000;
        // What a process killed during a drive leaves: the partial trip and its flag, and the
        // fixes and trail of six minutes at 15 m/s.
        CentralDataStore store = core.getDataStore();
        store.save(new PartialTrip(partialStart, TripSource.GoogleActivity));
        for (int i = 1; i <= 12; i++) {
            // Fix i lies 30 s × i after the start and i × 450 m north, which is 15 m/s; 12 fixes
            // cover 360 s and 5400 m.
            GPS fix = fix(partialStart + i * 30000L, 15, 5, latitude + i * 450 / 111195.0);
            store.save(fix);
            store.save(TripTrail.getTripTrailPoint(fix));
        }
        // Written out before the wake-up, which reads the trip back from the store.
        store.flush(true);
        // Without this flag the wake-up would have no partial trip to resume.
        AuthState.getInstance(SdkTesting.app()).setPartialTripExists(true);
        latitude += 12 * 450 / 111195.0;

        // The wake-up alarm set while that drive ran goes off.
        new WakeupReceiver().onReceive(SdkTesting.app(), new Intent(SdkTesting.app(), WakeupReceiver.class));
        SdkTesting.pump(() -> manager() != null
                && SdkTesting.locationRequested(LocationRequest.PRIORITY_HIGH_ACCURACY));

        fixTime = Clock.getTimestamp();
        drive(11, 1000, 15);
        // PARTIAL_TRIP>IN_DRIVE means the stored trip was resumed rather than a new drive started.
        SdkTesting.pump(() -> transitions().contains("PARTIAL_TRIP>IN_DRIVE"));
        List<Intent> resumes = SdkTesting.sentToApp(DriveIntents.DRIVE_RESUME_INTENT);
        assertEquals(1, resumes.size());
        // The resume intent carries the partial trip, dated at its original start.
        assertEquals(partialStart, ((Trip) resumes.get(0).getParcelableExtra("data")).timestamp);
        drive(5, 1000, 15);

        // A manual start saves the resumed drive first.
        assertTrue(SdkTesting.await(cb -> Gallevo.startDrive(SdkTesting.app(), "trip-3", cb)).isSuccess());
        assertEquals(1, SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).size());
        Trip trip = SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).get(0).getParcelableExtra("data");
        assertEquals(partialStart, trip.timestamp);
        assertEquals(TripSource.GoogleActivity, trip.tripStartReason);
        assertEquals("ManualStart", trip.tripEndReason);
        // 11 stored intervals of 450 m already give 4950 m, and the live fixes add to that.
        assertTrue("distance " + trip.distance, trip.distance > 11 * 450);
        // The resumed drive sent a resume intent, not a start intent, so the only start intent is
        // trip-3's.
        assertEquals(1, SdkTesting.sentToApp(DriveIntents.DRIVE_START_INTENT).size());

        // Ends trip-3, which becomes the second end intent, with the reason "Teardown".
        SdkTesting.await(cb -> Gallevo.teardown(SdkTesting.app(), cb));
        assertEquals(2, SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).size());
        trip = SdkTesting.sentToApp(DriveIntents.DRIVE_END_INTENT).get(1).getParcelableExtra("data");
        assertEquals("trip-3", trip.trackingId);
        assertEquals("Teardown", trip.tripEndReason);
    }

    /**
     * Smoothed position and estimated speed equal the raw values, so state code that reads either
     * field sees the same fix.
     */
    private static GPS fix(long timestamp, double speed, double accuracy, double latitude) {
        GPS.GPSBuilder fix = new GPS.GPSBuilder();
        fix.timestamp = timestamp;
        fix.latitude = fix.smoothedLatitude = latitude;
        fix.longitude = fix.smoothedLongitude = -122.0;
        fix.rawSpeed = fix.estimatedSpeed = speed;
        fix.horizontalAccuracy = accuracy;
        return fix.buildGps();
    }

    private static RecognizedActivity activity(int type, int confidence, long timestamp) {
        return RecognizedActivity.fromActivityRecognitionResult(new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(type, confidence)), timestamp));
    }

    private static Motion motion(long timestamp) {
        Motion.MotionBuilder motion = new Motion.MotionBuilder();
        motion.timestamp = timestamp;
        return motion.buildMotion();
    }

    /** A DriveEndingState and the wall-clock second it counts from. */
    private static DriveEndingState driveEnding(long[] startSecond) {
        // Tries again until the wall-clock second is the same before and after the constructor, so
        // the second the state counts from is known exactly; the thresholds below, such as 150_999
        // against 151_000, are measured from that second.
        while (true) {
            long before = Clock.getTimestamp() / 1000;
            DriveEndingState state = new DriveEndingState(null);
            if (Clock.getTimestamp() / 1000 == before) {
                startSecond[0] = before;
                return state;
            }
        }
    }

    @Test
    public void drivingEndsOrResumesOnTheEndingStatesThresholds() {
        // Set in DetectionServices so that the states built below read walking and trip validity
        // from this recorder.
        EventRecorder recorder = EventRecorder.create(null, null, SdkTesting.app());
        DetectionServices.recorder = recorder;
        long[] start = new long[1];

        DriveEndingState ending = driveEnding(start);
        long t = start[0] * 1000;
        for (int i = 0; i < 4; i++) {
            // Four fixes at 2.24 m/s with accuracy 10 keep the drive ending.
            assertEquals(DriveState.DRIVE_ENDING, ending.onGPS(fix(t + i, 2.24, 10, 37)));
        }
        // A fix at 20 m/s with accuracy 66 leaves the state unchanged.
        assertEquals(DriveState.DRIVE_ENDING, ending.onGPS(fix(t + 5, 20, 66, 37)));
        // The fifth fix at 2.24 m/s resumes the drive.
        assertEquals(DriveState.IN_DRIVE, ending.onGPS(fix(t + 6, 2.24, 10, 37)));

        ending = driveEnding(start);
        t = start[0] * 1000;
        assertEquals(DriveState.DRIVE_ENDING, ending.onActivity(
                activity(DetectedActivity.ON_FOOT, 51, t + 150_999)));
        assertEquals(DriveState.DRIVE_ENDING, ending.onActivity(
                activity(DetectedActivity.ON_BICYCLE, 50, t + 151_000)));
        assertEquals(DriveState.END, ending.onActivity(
                activity(DetectedActivity.ON_BICYCLE, 51, t + 151_000)));
        assertEquals("WalkingActivity", ending.getStateData().extras.getString("kTripEndReason"));

        ending = driveEnding(start);
        t = start[0] * 1000;
        assertEquals(DriveState.DRIVE_ENDING, ending.onActivity(activity(DetectedActivity.IN_VEHICLE, 90, t)));
        assertEquals(DriveState.DRIVE_ENDING, ending.onActivity(activity(DetectedActivity.IN_VEHICLE, 89, t)));
        assertEquals(DriveState.DRIVE_ENDING, ending.onActivity(activity(DetectedActivity.IN_VEHICLE, 90, t)));
        // Vehicle readings at 90 and 89 keep the drive ending; the reading at 95 resumes it.
        assertEquals(DriveState.IN_DRIVE, ending.onActivity(activity(DetectedActivity.IN_VEHICLE, 95, t)));
        // A fix at speed 0, 1 ms short of 301 s, keeps it ending; at 301 s the drive ends with
        // "DriveTimeout", even with accuracy 100.
        assertEquals(DriveState.DRIVE_ENDING, ending.onGPS(fix(t + 300_999, 0, 10, 37)));
        assertEquals(DriveState.END, ending.onGPS(fix(t + 301_000, 0, 100, 37)));
        assertEquals("DriveTimeout", ending.getStateData().extras.getString("kTripEndReason"));

        ending = driveEnding(start);
        // AUTO_OFF ends the drive at once, while AUTO_ON keeps it ending.
        assertEquals(DriveState.END, ending.getStateFor(GallevoDriveDetectionMode.AUTO_OFF));
        assertEquals("AutoOff", ending.getStateData().extras.getString("kTripEndReason"));
        assertEquals(DriveState.DRIVE_ENDING, ending.getStateFor(GallevoDriveDetectionMode.AUTO_ON));
        // With the recorder walking, both motion and fixes move the state to walking.
        recorder.setWalking(true);
        assertEquals(DriveState.DRIVE_ENDING_BY_WALKING, ending.onMotion(motion(t)));
        assertEquals(DriveState.DRIVE_ENDING_BY_WALKING, ending.onGPS(fix(t, 0, 10, 37)));

        // Walking: 60 s from the state's start (wall clock, ms), or three fast fixes.
        long before = Clock.getTimestamp();
        WalkingDriveEndingState walking = new WalkingDriveEndingState(null);
        long after = Clock.getTimestamp();
        // All timestamps are 59,999 ms after a wall-clock reading taken before the constructor, so
        // they fall inside the 60 s.
        assertEquals(DriveState.DRIVE_ENDING_BY_WALKING, walking.onMotion(motion(before + 59_999)));
        assertEquals(DriveState.DRIVE_ENDING_BY_WALKING, walking.onGPS(fix(before + 59_999, 2.24, 10, 37)));
        // The fix at 2.2 m/s is not counted, and the fourth fix, the third at 2.24 m/s, resumes
        // the drive.
        assertEquals(DriveState.DRIVE_ENDING_BY_WALKING, walking.onGPS(fix(before + 59_999, 2.2, 10, 37)));
        assertEquals(DriveState.DRIVE_ENDING_BY_WALKING, walking.onGPS(fix(before + 59_999, 2.24, 10, 37)));
        assertEquals(DriveState.IN_DRIVE, walking.onGPS(fix(before + 59_999, 2.24, 10, 37)));
        walking = new WalkingDriveEndingState(null);
        after = Clock.getTimestamp();
        // after is read once construction is done, so after + 60_000 is surely at least 60 s past
        // the state's start.
        assertEquals(DriveState.END, walking.onMotion(motion(after + 60_000)));
        assertEquals("WalkingDetector", walking.getStateData().extras.getString("kTripEndReason"));

        // A trip that stayed within 50 m for its first eight minutes is invalid, and ends so even
        // while walking.
        recorder.start(t, TripSource.GoogleActivity, null, false, false, false);
        // 17 fixes 30 s apart, spanning 0 to 480 s, each 1e-6 degrees further north; 16e-6 degrees
        // is about 1.8 m in all.
        for (int i = 0; i <= 16; i++) {
            recorder.recordGps(fix(t + i * 30_000L, 1, 10, 37 + i * 1e-6));
        }
        assertEquals(false, recorder.isTripValid());
        recorder.setWalking(true);
        ending = driveEnding(start);
        // The trip ends with "InvalidTrip" even though the recorder is walking.
        assertEquals(DriveState.END, ending.onGPS(fix(t + 490_000, 0, 10, 37)));
        assertEquals("InvalidTrip", ending.getStateData().extras.getString("kTripEndReason"));
        recorder.stop(t + 490_000, null, null);
    }

    @Test
    public void maybeInDriveProvesOrDropsTheDetectionAndReportsWhy() {
        List<Intent> reports = SdkTesting.listen("in_detection_event");
        long now = Clock.getTimestamp();
        // Carries the previous and current vehicle confidences, 40 and 60, which the report
        // echoes.
        DriveOptions options = new DriveOptions(TripSource.GoogleActivity,
                activity(DetectedActivity.IN_VEHICLE, 40, now), activity(DetectedActivity.IN_VEHICLE, 60, now));

        MaybeInDriveState maybe = new MaybeInDriveState(null, SdkTesting.app(), options, null);
        assertEquals(DriveState.MAYBE_IN_DRIVE, maybe.onGPS(fix(now, 2.24, 10, 37)));
        assertEquals(DriveState.MAYBE_IN_DRIVE, maybe.onGPS(fix(now, 30, 66, 37)));
        assertEquals(DriveState.MAYBE_IN_DRIVE, maybe.onGPS(fix(now, 1, 10, 37)));
        assertEquals(DriveState.MAYBE_IN_DRIVE, maybe.onGPS(fix(now, 2.24, 10, 37)));
        // The third fix at 2.24 m/s with accuracy 10 proves the drive; the fixes at accuracy 66
        // and at 1 m/s between them did not.
        assertEquals(DriveState.IN_DRIVE, maybe.onGPS(fix(now, 2.24, 10, 37)));

        maybe = new MaybeInDriveState(null, SdkTesting.app(), options, null);
        assertEquals(DriveState.MAYBE_IN_DRIVE, maybe.onGPS(fix(now, 0, 10, 37)));
        assertEquals(DriveState.MAYBE_IN_DRIVE, maybe.onActivity(activity(DetectedActivity.ON_FOOT, 75, now)));
        // STILL at 76 ends the detection, where ON_FOOT at 75 did not.
        assertEquals(DriveState.END, maybe.onActivity(activity(DetectedActivity.STILL, 76, now)));
        // onExit sends the report; nothing is broadcast before it.
        maybe.onExit(new EndState(null).getStateData(), null);
        SdkTesting.pump(() -> reports.size() == 1);
        InDetectionEvent report = reports.get(0).getParcelableExtra("in_detection_event");
        assertEquals(TripSource.GoogleActivity, report.eventType);
        assertEquals(DriveState.END, report.nextState);
        assertEquals("StillActivity", report.nextStateReason);
        // Only the one fix at speed 0 was handed in.
        assertEquals(1, report.numGpsPoints);
        assertEquals(40, report.previousActivityInDriveConfidence);
        assertEquals(60, report.currentActivityInDriveConfidence);

        long before = Clock.getTimestamp();
        maybe = new MaybeInDriveState(null, SdkTesting.app(), new DriveOptions(TripSource.NoPowerLocationDisplacement), null);
        long after = Clock.getTimestamp();
        // With no vehicle readings in the options, a vehicle reading does not prove the drive, and
        // only the 300 s timeout decides.
        assertEquals(DriveState.MAYBE_IN_DRIVE, maybe.onMotion(motion(before + 300_000)));
        assertEquals(DriveState.MAYBE_IN_DRIVE, maybe.onActivity(activity(DetectedActivity.IN_VEHICLE, 100, before + 300_000)));
        assertEquals(DriveState.END, maybe.onMotion(motion(after + 300_001)));
        maybe.onExit(new EndState(null).getStateData(), null);
        SdkTesting.pump(() -> reports.size() == 2);
        report = reports.get(1).getParcelableExtra("in_detection_event");
        assertEquals("DriveTimeout", report.nextStateReason);
        // -1 stands for no current vehicle reading.
        assertEquals(-1, report.currentActivityInDriveConfidence);
    }

    @Test
    public void inVehicleActivityStartsADetectionOnlyWhenRecentConfidentAndLocationIsAccurate() throws Exception {
        setUpSdk(TripStartDetectionMode.Default);
        SdkTesting.pump(FakeGms::hasActivityUpdates);
        Settings.Secure.putInt(SdkTesting.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        long now = Clock.getTimestamp();
        inVehicle(100, now);
        assertNull(manager());
        Settings.Secure.putInt(SdkTesting.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Older than two minutes.
        inVehicle(100, now - 121_000);
        assertNull(manager());
        // Weighed with the previous reading: 2 * 9 + 100 = 118.
        inVehicle(9, now);
        assertNull(manager());
        // Weighed with the 9 before it: 2 × 47 + 9 = 103.
        inVehicle(47, now);
        assertNull(manager());
        // The previous reading is five minutes older: not weighed in (2 * 40 + 47 = 127).
        inVehicle(40, now + 300_000);
        assertNull(manager());
        // The previous reading is newer: not weighed in (2 * 40 + 40 = 120).
        inVehicle(40, now);
        assertNull(manager());
        // 48 reaches the single-reading threshold, and weighed with the previous 40 it gives 2 ×
        // 48 + 40 = 136.
        inVehicle(48, now);
        SdkTesting.pump(() -> manager() != null);
    }

    @Test
    public void replayHandsOverEveryStoredPointInTimeOrder() {
        // A separate store named "replay", so the SDK's own store is untouched.
        CentralDataStore store = CentralDataStore.open(SdkTesting.app(), "replay");
        // Saved out of time order and across two types, so the processor itself must merge them by
        // time.
        store.save(fix(1000, 10, 5, 37));
        store.save(motion(500));
        store.save(motion(600));
        final List<Long> order = new ArrayList<>();
        new SensorDataProcessor() {
            @Override protected void onGps(GPS gps) { order.add(gps.timestamp); }
            // Motion timestamps are negated so both types fit in one list and stay apart.
            @Override protected void onMotion(Motion motion) { order.add(-motion.timestamp); }
            @Override protected void onHighFreqGps(HighFreqGps gps) { }
            @Override protected void onTap(PhoneScreenTap tap) { }
        }.processAll(new GpsIterator<>(store, 0, 2000, GPS.class),
                new DataStoreIterator<>(store, Motion.class, 0, 2000), null, null);
        // Merged by time: motion at 500 and 600, then the fix at 1000.
        assertEquals(Arrays.asList(-500L, -600L, 1000L), order);
        store.close();
    }
}
