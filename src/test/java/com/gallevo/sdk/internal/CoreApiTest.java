/*
 * Drives the SDK core through the Gallevo static facade and through the broadcasts Android
 * delivers, under Robolectric. Each test starts as a fresh process via SdkTesting, and FakeGms
 * sets the Play services state and records activity update requests. A real setup is always
 * refused by the server's licence check, so tests that need a working SDK use
 * SdkTesting.setUpBehindLicence instead. State is shared across calls through AuthState, which
 * caches the "com.gallevo.sdk._prefs" preferences in memory, through the core's data store, and
 * through the alarm aimed at SetupReceiver. Asynchronous results are awaited with SdkTesting.await
 * or polled with SdkTesting.pump, and every test ends with a teardown.
 */
package com.gallevo.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoIssueType;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoSettings;
import com.gallevo.sdk.GallevoState;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.feedback.GallevoFeedback;
import com.gallevo.sdk.receiver.SetupReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FakeGms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK core's calls through the Gallevo facade and the
 * components Android starts, then the rules they rest on. Setup itself ends in the licence refusal;
 * the calls that need a set-up SDK begin behind it (SdkTesting.setUpBehindLicence).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreApiTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every test begins as a new process would.
        SdkTesting.newProcess();
        app = SdkTesting.app();
    }

    @After
    public void tearDown() {
        // Runs after every test, including ones that never set up; callsBeforeSetupAreRefused
        // shows teardown succeeds in that case too.
        SdkTesting.await(cb -> Gallevo.teardown(app, cb));
    }

    private GallevoCore setUpSdk(DetectionSettings settings) {
        // Every set-up SDK in these tests belongs to "driver-1".
        return SdkTesting.setUpBehindLicence(SdkTesting.configuration("driver-1"), settings);
    }

    private GallevoCore setUpSdk() throws Exception {
        return setUpSdk(SdkTesting.settings().build());
    }

    private GallevoOperationResult setup(GallevoConfiguration configuration) {
        // Blocks until setup's callback delivers its result.
        return SdkTesting.await(cb -> Gallevo.setup(app, configuration, SdkTesting.AppReceiver.class,
                SdkTesting.Notifications.class, cb));
    }

    private static void assertError(GallevoErrorCode expected, GallevoOperationResult result) {
        assertFalse(result.isSuccess());
        assertEquals(expected, result.getErrorCode());
    }

    /** The preferences the SDK's AuthState keeps. */
    private SharedPreferences sdkPreferences() {
        // The name must match what AuthState uses; edits made here bypass AuthState's cache until
        // AuthState.resetCache is called.
        return app.getSharedPreferences("com.gallevo.sdk._prefs", Context.MODE_PRIVATE);
    }

    private boolean setupAlarmScheduled() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Looks for any scheduled alarm whose PendingIntent starts SetupReceiver; alarms without
        // an operation are skipped.
        return shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                && shadowOf(a.operation).getSavedIntent().getComponent() != null
                && SetupReceiver.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName()));
    }

    private <T extends Record> List<T> stored(GallevoCore core, Class<T> type) {
        // Reads every stored record of the given type across the whole timestamp range.
        return core.getDataStore().getRange(type, 0, Long.MAX_VALUE, -1);
    }

    @Test
    public void setupEndsInTheLicenceRefusalAndLeavesTheSdkNotSetUp() throws Exception {
        long before = SdkTesting.authRequests();
        // Exactly one request reaches the licence server, and it is refused.
        assertError(GallevoErrorCode.INVALID_SDK_KEY, setup(SdkTesting.configuration("driver-1")));
        assertEquals(before + 1, SdkTesting.authRequests());
        assertFalse(Gallevo.isSdkSetup(app));
        assertFalse(AuthState.getInstance(app).isSdkSetupInternally());
        // The refusal leaves no core instance and no state to report.
        assertNull(GallevoCore.getInstance());
        assertNull(Gallevo.getState(app));
    }

    @Test
    public void setupRefusesBadInputBeforeTheNetwork() throws Exception {
        long before = SdkTesting.authRequests();
        // A null notification class is refused before anything else is checked.
        assertError(GallevoErrorCode.NOTIFICATION_PROVIDER_ERROR, SdkTesting.await(cb -> Gallevo.setup(app,
                SdkTesting.configuration("driver-1"), SdkTesting.AppReceiver.class, null, cb)));
        assertError(GallevoErrorCode.GALLEVO_CONFIGURATION_ERROR, setup(null));
        assertError(GallevoErrorCode.INVALID_DRIVER_ID, setup(SdkTesting.configuration("")));
        // Empty ids and ids with a slash are refused.
        assertError(GallevoErrorCode.INVALID_DRIVER_ID, setup(SdkTesting.configuration("driver/1")));
        char[] longId = new char[65];
        Arrays.fill(longId, 'd');
        // A 65-character driver id is refused, while session ids of that length are cut instead
        // (see sessionIdsAreCheckedCutAndCleared).
        assertError(GallevoErrorCode.INVALID_DRIVER_ID, setup(SdkTesting.configuration(new String(longId))));
        // An empty key is refused before any request is made.
        assertError(GallevoErrorCode.INVALID_SDK_KEY, setup(new GallevoConfiguration("", "driver-1", null,
                GallevoDriveDetectionMode.AUTO_ON)));
        // Each Play services state maps to its own error code.
        FakeGms.setServiceState(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        assertError(GallevoErrorCode.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED, setup(SdkTesting.configuration("driver-1")));
        FakeGms.setServiceState(ConnectionResult.SERVICE_MISSING);
        assertError(GallevoErrorCode.GOOGLE_PLAY_SERVICES_UNAVAILABLE, setup(SdkTesting.configuration("driver-1")));
        // None of these inputs caused a request to the licence server.
        assertEquals(before, SdkTesting.authRequests());
        assertFalse(Gallevo.isSdkSetup(app));
    }

    @Test
    public void teardownStopsTheSdkAndForgetsItsSetup() throws Exception {
        GallevoCore core = setUpSdk();
        String store = core.getDataStore().getDatabaseName();
        // Waits until the SDK has asked for activity updates, so teardown has something to stop.
        SdkTesting.pump(FakeGms::hasActivityUpdates);
        assertTrue(setupAlarmScheduled());

        assertTrue(SdkTesting.await(cb -> Gallevo.teardown(app, cb)).isSuccess());
        assertFalse(Gallevo.isSdkSetup(app));
        assertNull(GallevoCore.getInstance());
        assertNull(AuthState.getInstance(app).getGallevoConfiguration());
        assertFalse(FakeGms.hasActivityUpdates());
        assertFalse(setupAlarmScheduled());
        // The drive data stays until wipeOut.
        assertTrue(Arrays.asList(app.databaseList()).contains(store));
    }

    @Test
    public void wipeOutIsRefusedWhileSetUpThenDeletesOnlyTheSdksData() throws Exception {
        GallevoCore core = setUpSdk();
        String store = core.getDataStore().getDatabaseName();
        // Creates an app-owned database and file to show that wipeOut leaves them alone.
        app.openOrCreateDatabase("app.db", Context.MODE_PRIVATE, null).close();
        File appFile = new File(app.getFilesDir(), "app.txt");
        Files.write(appFile.toPath(), "app".getBytes());
        // Puts a file in the SDK's own directory, which wipeOut must remove together with the
        // directory.
        File sdkDir = FilePaths.getSdkDir(app);
        sdkDir.mkdirs();
        Files.write(new File(sdkDir, "log.txt").toPath(), "sdk".getBytes());

        // wipeOut is refused while the SDK is set up, and the store survives.
        assertError(GallevoErrorCode.GALLEVO_SDK_NOT_TORN_DOWN, SdkTesting.await(cb -> Gallevo.wipeOut(app, cb)));
        assertTrue(Arrays.asList(app.databaseList()).contains(store));

        assertTrue(SdkTesting.await(cb -> Gallevo.teardown(app, cb)).isSuccess());
        assertTrue(SdkTesting.await(cb -> Gallevo.wipeOut(app, cb)).isSuccess());
        List<String> databases = Arrays.asList(app.databaseList());
        assertFalse(databases.contains(store));
        assertTrue(databases.contains("app.db"));
        assertTrue(appFile.exists());
        // Only the SDK's database and directory are gone.
        assertFalse(sdkDir.exists());
    }

    @Test
    public void driveDetectionModeIsStoredAndStartsOrStopsActivityUpdates() throws Exception {
        setUpSdk();
        SdkTesting.pump(FakeGms::hasActivityUpdates);

        assertTrue(SdkTesting.await(cb -> Gallevo.setDriveDetectionMode(app, GallevoDriveDetectionMode.AUTO_OFF, cb))
                .isSuccess());
        // Switching to AUTO_OFF withdraws the activity update request.
        SdkTesting.pump(() -> !FakeGms.hasActivityUpdates());
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF,
                Gallevo.getState(app).gallevoConfiguration.getGallevoDriveDetectionMode());

        assertTrue(SdkTesting.await(cb -> Gallevo.setDriveDetectionMode(app, GallevoDriveDetectionMode.AUTO_ON, cb))
                .isSuccess());
        SdkTesting.pump(FakeGms::hasActivityUpdates);
        assertEquals(GallevoDriveDetectionMode.AUTO_ON,
                Gallevo.getState(app).gallevoConfiguration.getGallevoDriveDetectionMode());
    }

    @Test
    public void sessionIdsAreCheckedCutAndCleared() throws Exception {
        setUpSdk();
        assertError(GallevoErrorCode.INVALID_SESSION_ID, Gallevo.startSession(app, ""));
        // Empty ids and ids containing a space are refused.
        assertError(GallevoErrorCode.INVALID_SESSION_ID, Gallevo.startSession(app, "shift 1"));
        char[] longId = new char[70];
        Arrays.fill(longId, 's');
        assertTrue(Gallevo.startSession(app, new String(longId)).isSuccess());
        // A 70-character id is accepted but stored cut to its first 64 characters.
        assertEquals(new String(longId, 0, 64), AuthState.getInstance(app).getSessionId());
        assertTrue(Gallevo.stopSession(app).isSuccess());
        assertNull(AuthState.getInstance(app).getSessionId());
    }

    @Test
    public void insurancePeriodsAreRecordedAndSwitchDetection() throws Exception {
        GallevoCore core = setUpSdk();
        assertTrue(SdkTesting.await(cb -> Gallevo.startInsurancePeriod(app, Period.Period2, cb)).isSuccess());
        assertEquals(Period.Period2, AuthState.getInstance(app).getInsurancePeriod());
        // Starting Period2 turns drive detection off.
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, AuthState.getInstance(app).getDriveDetectionMode());

        assertTrue(SdkTesting.await(cb -> Gallevo.startInsurancePeriod(app, Period.Period1, cb)).isSuccess());
        // Moving to Period1 turns detection on again.
        assertEquals(GallevoDriveDetectionMode.AUTO_ON, AuthState.getInstance(app).getDriveDetectionMode());

        assertTrue(SdkTesting.await(cb -> Gallevo.stopInsurancePeriod(app, cb)).isSuccess());
        assertNull(AuthState.getInstance(app).getInsurancePeriod());
        // Stopping the period clears it and turns detection off.
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, AuthState.getInstance(app).getDriveDetectionMode());

        List<String> events = new ArrayList<>();
        for (InsurancePeriodEvent event : stored(core, InsurancePeriodEvent.class)) {
            events.add(event.period + " " + event.eventType);
        }
        // Starting a new period first records the end of the current one, so Period2 End comes
        // before Period1 Start, and stopping records Period1 End.
        assertEquals(Arrays.asList("Period2 Start", "Period2 End", "Period1 Start", "Period1 End"), events);

        // Starting a drive with insurance sets both the period and the tracking id.
        assertTrue(SdkTesting.await(cb -> Gallevo.startDriveWithInsurance(app, "trip-7", Period.Period3, cb))
                .isSuccess());
        assertEquals(Period.Period3, AuthState.getInstance(app).getInsurancePeriod());
        assertEquals("trip-7", AuthState.getInstance(app).getTrackingId());
        SdkTesting.pump(() -> Gallevo.getActiveDriveInfo() != null);
    }

    @Test
    public void feedbackIsStoredAsTheAppReportedIt() throws Exception {
        GallevoCore core = setUpSdk();
        // A trip id that is not a number is dropped; only the "1000" occurrence is stored, with
        // tripTimestamp 1000.
        GallevoFeedback.addEventOccurrence(app, "not-a-drive", 1500, GallevoEventType.HARD_BRAKE, true);
        GallevoFeedback.addEventOccurrence(app, "1000", 1500, GallevoEventType.HARD_BRAKE, true);
        GallevoFeedback.addDriveCategory(app, "1000", GallevoFeedback.DriveCategory.CAR_PASSENGER);
        // Waits for the trip feedback, which is added last, so the event feedback is already
        // stored.
        SdkTesting.pump(() -> stored(core, TripFeedback.class).size() == 1);

        List<EventFeedback> events = stored(core, EventFeedback.class);
        assertEquals(1, events.size());
        assertEquals(1000, events.get(0).tripTimestamp);
        assertEquals(1500, events.get(0).eventTimestamp);
        assertEquals(EventType.HardBrake, events.get(0).eventType);
        assertTrue(events.get(0).falseEvent);
        TripFeedback trip = stored(core, TripFeedback.class).get(0);
        // CAR_PASSENGER is stored as two fields: Car transport and Passenger traveller.
        assertEquals(TransportationMode.Car, trip.transportationMode);
        assertEquals(TravelerMode.Passenger, trip.travelerMode);
        assertFalse(trip.falseTrip);
    }

    @Test
    public void debugReportUploadsTheDataKeptForDebugUploads() throws Exception {
        // Device settings that mark Driver records to upload only with a debug report.
        DetectionSettings.Builder settings = SdkTesting.settings();
        DeviceSettings.Builder device = new DeviceSettings.Builder();
        DataTypeUploadConfig.DataTypeUploadConfigBuilder driverUpload = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
        driverUpload.dataType = DataPointType.Driver;
        driverUpload.onlyOnDebugUpload = true;
        device.dataTypeUploadConfigs = Arrays.asList(driverUpload.build());
        settings.deviceSettings = device.build();
        GallevoCore core = setUpSdk(settings.build());
        // Setup has stored one Driver record.
        assertEquals(1, stored(core, com.gallevo.sdk.data.Driver.class).size());
        // The upload job that setup starts leaves data kept for debug uploads where it is.
        SdkTesting.pump(() -> AuthState.getInstance(app).getLastUploadJobTimestamp() > 0);
        // A watermark of zero or less means no Driver data has been uploaded yet.
        assertTrue(core.getDataStore().getClientSnapshot().getUploadWatermark(DataPointType.Driver) <= 0);

        assertTrue(Gallevo.sendDebugReport(app).isSuccess());
        // The debug report records its timestamp, and the Driver data is uploaded after that.
        assertNotNull(AuthState.getInstance(app).getDebugTimestamp());
        SdkTesting.pump(() -> core.getDataStore().getClientSnapshot().getUploadWatermark(DataPointType.Driver) > 0);
    }

    @Test
    public void stateAndSettingsQueriesDescribeTheSetUpSdk() throws Exception {
        assertFalse(Gallevo.isSdkSetup(app));
        assertNull(Gallevo.getState(app));
        setUpSdk();

        assertTrue(Gallevo.isSdkSetup(app));
        AtomicReference<GallevoState> state = new AtomicReference<>();
        // The state arrives through a callback, so the test pumps until it has been set.
        Gallevo.getGallevoState(app, state::set);
        SdkTesting.pump(() -> state.get() != null);
        assertEquals("driver-1", state.get().gallevoConfiguration.getDriverId());
        assertFalse(state.get().isDriveInProgress);
        assertNull(Gallevo.getActiveDriveInfo());

        AtomicReference<GallevoSettings> settings = new AtomicReference<>();
        Gallevo.getGallevoSettings(app, settings::set);
        SdkTesting.pump(() -> settings.get() != null);
        // With no location permission granted in the test, the first reported issue is the denied
        // location permission.
        assertEquals(GallevoIssueType.LOCATION_PERMISSION_DENIED, settings.get().errors.get(0).type);

        assertTrue(SdkTesting.await(cb -> Gallevo.startDrive(app, "trip-11", cb)).isSuccess());
        SdkTesting.pump(() -> Gallevo.getActiveDriveInfo() != null);
        assertEquals("trip-11", Gallevo.getActiveDriveInfo().trackingId);
        // Once the drive is active, both the drive info and the state report it.
        assertTrue(Gallevo.getState(app).isDriveInProgress);
    }

    @Test
    public void callsBeforeSetupAreRefused() {
        // Every call that needs a set-up SDK gives SDK_NOT_SETUP before setup.
        assertError(GallevoErrorCode.SDK_NOT_SETUP, SdkTesting.await(cb -> Gallevo.setDriveDetectionMode(app,
                GallevoDriveDetectionMode.AUTO_OFF, cb)));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, SdkTesting.await(cb -> Gallevo.startDrive(app, "t", cb)));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, SdkTesting.await(cb -> Gallevo.stopManualDrive(app, cb)));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.startSession(app, "s"));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.stopSession(app));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, SdkTesting.await(cb -> Gallevo.startInsurancePeriod(app,
                Period.Period1, cb)));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, SdkTesting.await(cb -> Gallevo.startDriveWithInsurance(app,
                "t", Period.Period1, cb)));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, SdkTesting.await(cb -> Gallevo.stopInsurancePeriod(app, cb)));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.sendDebugReport(app));
        assertError(GallevoErrorCode.SDK_NOT_SETUP, SdkTesting.await(cb -> Gallevo.triggerMockAccident(app,
                GallevoAccidentConfidence.HIGH, cb)));
        // A separate flag is needed because the expected answer is null, which cannot be told
        // apart from no answer.
        AtomicReference<Boolean> answered = new AtomicReference<>(false);
        // Starts non-null so that the null check below proves the callback passed null.
        AtomicReference<GallevoState> state = new AtomicReference<>(new GallevoState());
        Gallevo.getGallevoState(app, s -> {
            state.set(s);
            answered.set(true);
        });
        SdkTesting.pump(answered::get);
        assertNull(state.get());
        // Teardown succeeds even when nothing was set up.
        assertTrue(SdkTesting.await(cb -> Gallevo.teardown(app, cb)).isSuccess());
    }

    @Test
    public void enabledEventTypesFollowTheDevicesSensorsAndInputIsChecked() {
        // Sets up GPS, an accelerometer with a range of 39.2 and a gyroscope.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setMaximumRange(39.2f);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));

        Map<GallevoEventType, Boolean> enabled = Gallevo.getEnabledEventTypes(app);
        assertTrue(enabled.get(GallevoEventType.SPEEDING));
        assertTrue(enabled.get(GallevoEventType.HARD_BRAKE));
        assertTrue(enabled.get(GallevoEventType.PHONE_HANDLING));
        assertTrue(enabled.get(GallevoEventType.COLLISION));
        // HARD_TURN is off on this device even with the gyroscope present.
        assertFalse(enabled.get(GallevoEventType.HARD_TURN));

        shadowOf(accelerometer).setMaximumRange(19.0f);
        // With the accelerometer's range lowered to 19.0, COLLISION is switched off.
        assertFalse(Gallevo.getEnabledEventTypes(app).get(GallevoEventType.COLLISION));

        assertTrue(Gallevo.isValidInputParameter("driver_1-A"));
        // Null and text with spaces are not valid input; letters, digits, '_' and '-' are.
        assertFalse(Gallevo.isValidInputParameter(null));
        assertFalse(Gallevo.isValidInputParameter("a b"));
    }

    @Test
    public void setupReceiverReArmsTheSetupAlarmAfterABoot() throws Exception {
        setUpSdk();
        // The reset-connections job that setup starts also arms the alarm: let it finish first.
        SdkTesting.pump(() -> AuthState.getInstance(app).getLastResetConnectionsTimestamp() > 0);
        assertTrue(setupAlarmScheduled());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the alarm mimics what a reboot does to alarms.
        alarms.cancel(SetupAlarmManager.createSetupPendingIntent(app));
        assertFalse(setupAlarmScheduled());

        // The boot broadcast reaches SetupReceiver, which arms the alarm again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        SdkTesting.pump(this::setupAlarmScheduled);
    }

    @Test
    public void packageReplacedTearsDownWhenTheAppReceiverIsGone() throws Exception {
        setUpSdk();
        // Names an app receiver class that does not exist; commit writes the change at once.
        sdkPreferences().edit().putString("gallevo_app_intent_service", "com.dornezo.driver.RemovedReceiver")
                .commit();
        // Drops AuthState's cache so it reads the edited preferences.
        AuthState.resetCache();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The SDK has torn itself down once the core instance is gone.
        SdkTesting.pump(() -> GallevoCore.getInstance() == null);
        assertFalse(AuthState.getInstance(app).isSdkSetupInternally());
    }

    @Test
    public void packageReplacedReAuthenticatesAnOutdatedConfigAndTheRefusalTearsDown() throws Exception {
        DetectionSettings.Builder outdated = SdkTesting.settings();
        // A verbose level of 1 makes the stored configuration count as outdated.
        outdated.verboseLevel = 1;
        setUpSdk(outdated.build());
        long before = SdkTesting.authRequests();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        SdkTesting.pump(() -> GallevoCore.getInstance() == null);
        // The update re-authenticates once, is refused, and tears the SDK down.
        assertEquals(before + 1, SdkTesting.authRequests());
        assertFalse(Gallevo.isSdkSetup(app));
    }

    // The rules these calls rest on

    @Test
    public void authenticationIsRepeatedOnlyWhenTheStoredStateAsksForIt() throws Exception {
        setUpSdk();
        AuthState store = AuthState.getInstance(app);
        GallevoConfiguration configuration = store.getGallevoConfiguration();
        long before = SdkTesting.authRequests();

        // Same configuration as stored: the answer comes from the stored state with status 200 and
        // no request.
        AuthResponse cached = AuthResponse.authenticate(app, store, configuration, "0123456789abcdef");
        assertEquals(200, cached.statusCode);
        assertFalse(cached.isNetworkResponse);
        assertEquals(before, SdkTesting.authRequests());

        GallevoConfiguration other = SdkTesting.configuration("driver-2");
        AuthResponse changed = AuthResponse.authenticate(app, store, other, "0123456789abcdef");
        // A different driver goes to the server and is refused with 401.
        assertEquals(401, changed.statusCode);
        assertTrue(changed.isNetworkResponse);

        // A config kept without a recorded success (-1) is checked again.
        sdkPreferences().edit().remove("gallevo_last_authentication_success").commit();
        AuthState.resetCache();
        assertEquals(-1L, (long) store.getLastAuthenticationSuccessTimestamp());
        AuthResponse unproven = AuthResponse.authenticate(app, store, configuration, "0123456789abcdef");
        assertEquals(401, unproven.statusCode);
        // Across this test only the two refused checks reached the server.
        assertEquals(before + 2, SdkTesting.authRequests());
    }

    @Test
    public void isSdkSetupNeedsACurrentConfigSchemaAndTheSetupAlarm() throws Exception {
        DetectionSettings.Builder outdated = SdkTesting.settings();
        outdated.verboseLevel = 1;
        setUpSdk(outdated.build());
        // Set up as far as AuthState's own flag goes, yet isSdkSetup is false because the
        // configuration is outdated.
        assertTrue(AuthState.getInstance(app).isSdkSetupExternally());
        assertFalse(Gallevo.isSdkSetup(app));
        assertNull(Gallevo.getState(app));
        assertTrue(SdkTesting.await(cb -> Gallevo.teardown(app, cb)).isSuccess());

        setUpSdk();
        assertTrue(Gallevo.isSdkSetup(app));
        // Cancelling the setup alarm's PendingIntent alone makes isSdkSetup false.
        SetupAlarmManager.createSetupPendingIntent(app).cancel();
        assertFalse(Gallevo.isSdkSetup(app));
    }

    @Test
    public void reSetupAppliesAChangedModeAndAttributesButADifferentDriverGoesBackToTheLicence() throws Exception {
        GallevoCore core = setUpSdk();
        long before = SdkTesting.authRequests();
        GallevoDriverAttributes attributes = new GallevoDriverAttributes();
        attributes.setGroup("night-shift");
        GallevoConfiguration changed = new GallevoConfiguration("sdk-key-under-test", "driver-1", attributes,
                GallevoDriveDetectionMode.AUTO_OFF);

        // Same driver with a changed mode and attributes: setup succeeds with no new licence
        // request.
        assertTrue(setup(changed).isSuccess());
        assertEquals(before, SdkTesting.authRequests());
        GallevoConfiguration stored = AuthState.getInstance(app).getGallevoConfiguration();
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, stored.getGallevoDriveDetectionMode());
        assertEquals("night-shift", stored.getDriverAttributes().getGroup());
        List<com.gallevo.sdk.data.Driver> drivers = stored(core, com.gallevo.sdk.data.Driver.class);
        // The newest Driver record carries the new group.
        assertEquals("night-shift", drivers.get(drivers.size() - 1).groupId);

        // A different driver goes back to the licence server, is refused, and leaves the SDK torn
        // down.
        assertError(GallevoErrorCode.INVALID_SDK_KEY, setup(SdkTesting.configuration("driver-2")));
        assertEquals(before + 1, SdkTesting.authRequests());
        assertFalse(Gallevo.isSdkSetup(app));
        assertNull(GallevoCore.getInstance());
    }
}
