/*
 * Core SDK implementation that owns the data store, settings, connectivity monitor, activity and
 * location trackers and trip manager, and drives them from public calls such as drive start and
 * stop, detection-mode changes, feedback, mock accidents and teardown. Several paths start a
 * service or tracker and then block on a shared lock (sessionLock, setupLock, activitySetupLock,
 * locationSetupLock) until another thread notifies it, so these calls wait on work done elsewhere.
 * The trip manager is created by dispatchEvent and dropped by resetState and teardown. The
 * trackers, scheduler and event builder are built on first use. tearDown releases these in
 * dependency order and drops the singleton, leaving most fields null.
 */
package com.gallevo.sdk.internal;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.services.GallevoJobService;
import com.gallevo.sdk.services.GallevoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GallevoImpl extends GallevoCore {

    private Context appContext;
    /**
     * Created by getScheduler on first use and shut down and nulled by teardownInternal.
     */
    private ScheduledExecutorService executorService;

    /**
     * Built by getEventStore on first call from dataStore and preferences.
     */
    private EventJsonBuilder eventJsonBuilder;
    private final MetricsManager metricsManager;
    private CentralDataStore dataStore;
    private UserActivityManager activityManager;
    /**
     * Null until dispatchEvent creates one, and null again after resetState or teardown;
     * beginDrive, stopDrive, stopTracking and dispatchEvent all branch on this null.
     */
    private TripManager tripManager;
    private NoPowerLocationManager locationManager;
    private AuthState preferences;
    private ConnectivityMonitor connectivityMonitor;
    private SettingsManager settingsManager;
    private JobScheduler jobScheduler;
    /**
     * Set from outside through setActiveDrive; getActiveDriveInfo returns null while it is null,
     * and mockAccident then reports that no trip is in progress.
     */
    private ActiveDriveHolder activeDrive = null;

    /**
     * The order matters. The store is opened for the driver id held in preferences.
     * getEventStore() reads dataStore.session, and SettingsManager also needs getScheduler().
     * ConnectivityMonitor takes settingsManager. Moving a line up would hand a null to the next
     * constructor.
     */
    private GallevoImpl(Context context) {
        // The state guard and native library load run before any store is opened.
        SdkStateGuard.check();
        JniLoader.initialize(context);
        this.appContext = context.getApplicationContext();
        this.preferences = AuthState.getInstance(appContext);
        this.dataStore = CentralDataStore.open(appContext, preferences.getDriverId());
        this.settingsManager = new SettingsManager(preferences, getEventStore(), getScheduler());
        this.connectivityMonitor = new ConnectivityMonitor(context, preferences, settingsManager);
        // metricsManager is the only final field, so teardown disables and unregisters it instead
        // of nulling it.
        this.metricsManager = new MetricsManager(appContext, dataStore);
    }

    @Nullable
    static synchronized GallevoCore create(Context context) {
        // The class lock stops two concurrent callers from running the constructor at the same
        // time, but each call still builds a new instance.
        return new GallevoImpl(context);
    }

    /*
     * Apply Gallevo Drive Detection Mode.
     */
    private void applyDriveDetectionMode() {
        // Only AUTO_ON does anything; every other mode leaves the trackers as they are.
        GallevoDriveDetectionMode driveDetectionMode = preferences.getDriveDetectionMode();
        if (driveDetectionMode == GallevoDriveDetectionMode.AUTO_ON) {
            TripStartDetectionMode tripStartDetectionMode = SdkConfigCodec.getSettingOrDefault(
                    preferences.getBinarySdkConfig().tripStartDetectionSetting);
            // FallbackNoPowerLocation starts activity tracking and then location tracking, Default
            // starts activity tracking only, and NoGoogle mode skips activity recognition and
            // dispatches the high-power ready state instead.
            switch (tripStartDetectionMode) {
                case FallbackNoPowerLocation:
                    waitForPendingSetup();
                    startTracking();
                    break;
                case Default:
                    waitForPendingSetup();
                    break;
                case NoGoogleActivityRecognitionMode:
                    startHighPowerReadyMode();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Blocks while the activity tracker reports setup in progress, until another thread notifies
     * activitySetupLock. An interrupt just ends the wait.
     */
    private void waitForPendingSetup() {
        synchronized (activitySetupLock) {
            // A true result means setup is still running. The lock is held from this call to the
            // wait, so the notifying thread, which must take the same lock, cannot notify in
            // between and be missed.
            boolean wasUpdating = getActivityTracker().start();
            if (wasUpdating) {
                try {
                    activitySetupLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private boolean usesNoGoogleMode() {
        // True only when the stored setting resolves to NoGoogle mode and detection is AUTO_ON;
        // either condition alone gives false.
        return SdkConfigCodec.getSettingOrDefault(
                preferences.getBinarySdkConfig().tripStartDetectionSetting)
                == TripStartDetectionMode.NoGoogleActivityRecognitionMode
                && preferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON;
    }

    private void startHighPowerReadyMode() {
        // Command 4 starts the trip service and waits on sessionLock, and then, if no trip manager
        // exists yet, one is created in the HIGH_POWER_READY_FOR_DRIVE state with no tracking id.
        dispatchEvent(4,
                DriveState.HIGH_POWER_READY_FOR_DRIVE,
                null /* trackingId */,
                new DriveOptions(TripSource.NoActivityDisplacement));
    }

    @Override
    public final List<String> getOtherDriverIds(String userId) {
        List<String> userIds;
        // Each database file name is mapped to a driver id. Names that map to an empty string, and
        // the given user's own id, are skipped. For example, names mapping to "a", "b" and "" with
        // userId "a" give ["b"].
        String[] fileNames = appContext.databaseList();
        if (fileNames.length > 0) {
            // A capacity of length - 1 leaves room for every file but one. The ArrayList grows
            // past it if needed, and a single file gives capacity 0, which is valid.
            userIds = new ArrayList<>(fileNames.length - 1);
            for (String dbName : fileNames) {
                String userIdForDB = CentralDataStore.extractDriverId(dbName);
                if (!"".equals(userIdForDB) && !userId.equals(userIdForDB)) {
                    userIds.add(userIdForDB);
                }
            }
        } else {
            // This empty list is immutable, unlike the ArrayList built above.
            userIds = Collections.emptyList();
        }
        return userIds;
    }

    /*
     * Persists the driver and its attributes when they changed since the last save.
     *
     * @param key application id
     * @param configuration UserId and Group
     * @param deviceId installation id
     * @param info DeviceInfo
     */
    @Override
    protected final void initialize(@NonNull String key,
                                    @NonNull GallevoConfiguration configuration,
                                    @NonNull String deviceId, @NonNull DeviceInfo info) {
        String cachedKey = preferences.getLastSavedDriverKey();
        // A fingerprint that XORs the hash codes of every input. When it equals the stored key,
        // the driver record is not written again.
        String calculatedKey =
                String.valueOf(key.hashCode() ^ deviceId.hashCode() ^ configuration.getDriverId().hashCode()
                        ^ configuration.getDriverAttributes().hashCode() ^ info.hashCode());
        if (!calculatedKey.equals(cachedKey)) {
            String applicationId = key;
            String installationId = deviceId;

            Driver driver = new Driver();
            driver.applicationId = applicationId;
            driver.installationId = installationId;
            driver.timestamp = Clock.getTimestamp();

            driver.userId = configuration.getDriverId();
            GallevoDriverAttributes attr = configuration.getDriverAttributes();

            // When no attributes are configured, group and attributes stay unset on the record.
            if (attr != null) {
                driver.groupId = attr.getGroup();
                driver.attributes = attr.getJsonForUpload();
            }

            driver.deviceInfo = info.toJson();
            DebugLogger.debugTagged("ProdGallevoImpl", "saveDriverToDatastore",
                    "Saving driver point");
            dataStore.save(driver);
            // The key is stored only after save and flush return, so an exception in either leaves
            // the old key and the next initialize tries the save again.
            dataStore.flush(true);

            preferences.setLastSavedDriverKey(calculatedKey);
        }
    }

    @NonNull
    @Override
    public final ConnectivityMonitor getConnectivityMonitor() {
        return connectivityMonitor;
    }

    @Nullable
    @Override
    public final TripManager getTripManager() {
        return tripManager;
    }

    @NonNull
    @Override
    public final SettingsManager getSettingsManager() {
        return settingsManager;
    }

    @AnyThread
    @NonNull
    @Override
    public final ScheduledExecutorService getScheduler() {
        if (executorService == null) {
            // After teardownInternal has shut the executor down and nulled it, the next call here
            // builds a fresh one.
            executorService = new LoggingScheduledExecutor(new NamedThreadFactory("ZDExecService1"));
        }
        return executorService;
    }

    @AnyThread
    @Override
    public final ActiveDriveInfo getActiveDriveInfo() {
        // The field is read once into a local, so a concurrent setActiveDrive cannot null it
        // between the check and the dereference.
        ActiveDriveHolder drive = activeDrive;
        if (drive == null) {
            return null;
        }
        return drive.activeDriveInfo;
    }

    @NonNull
    @Override
    public final AuthState getSettingsStore() {
        return preferences;
    }

    @Override
    public final void resetState() {
        // The old trip manager is stopped and dropped before the tracker reset and the service
        // restart. In NoGoogle mode, startHighPowerReadyModeIfNeeded then starts a new one.
        if (tripManager != null) {
            tripManager.stop();
            tripManager = null;
        }
        // The wakeup alarm reset and the trip service start with command 3 happen without waiting
        // on sessionLock, unlike notifyStatus.
        WakeupAlarmScheduler.getInstance().reset(appContext);
        ServiceManager.startTripService(appContext, 3);
        startHighPowerReadyModeIfNeeded();
    }

    @Override
    public final void startTracking() {
        GallevoDriveDetectionMode detectionMode = preferences.getDriveDetectionMode();
        if (detectionMode == GallevoDriveDetectionMode.AUTO_ON) {
            TripStartDetectionMode tripStartDetectionMode = SdkConfigCodec.getSettingOrDefault(
                    preferences.getBinarySdkConfig().tripStartDetectionSetting);
            // Only AUTO_ON with FallbackNoPowerLocation starts location tracking. The call blocks
            // on locationSetupLock while the tracker reports an update in progress.
            if (tripStartDetectionMode == TripStartDetectionMode.FallbackNoPowerLocation) {
                synchronized (locationSetupLock) {
                    boolean wasUpdating = getLocationTracker().start();
                    if (wasUpdating) {
                        try {
                            locationSetupLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void stopTracking() {
        // Only NoGoogle mode reacts here. With no trip manager it dispatches the high-power ready
        // state, otherwise it releases and restarts the trip manager's location updates.
        if (usesNoGoogleMode()) {
            if (tripManager == null) {
                startHighPowerReadyModeIfNeeded();
            } else {
                tripManager.releaseLocationUpdates();
                tripManager.startLocationUpdates();
            }
        }
    }

    @Override
    public final void startHighPowerReadyModeIfNeeded() {
        if (usesNoGoogleMode()) {
            startHighPowerReadyMode();
        }
    }

    @Override
    @VisibleForTesting
    public final void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
        // The attributes are written into the stored configuration first. initialize then
        // recomputes the driver fingerprint, which includes the attributes, so changed attributes
        // lead to a new driver record.
        GallevoConfiguration driverConfig = preferences.getGallevoConfiguration();
        String groupJson = driverAttributes.getJsonForUpload();
        DebugLogger.debugTagged("ProdGallevoImpl", "setDriveAttributes",
                "Setting the driver attributes to " + groupJson);
        driverConfig.setDriverAttributes(driverAttributes);
        preferences.setConfiguration(driverConfig);
        // The application id comes from the decoded stored SDK key and the device id from the
        // Android id, giving initialize the same kinds of inputs it fingerprints.
        UploaderConfig chc = SdkKeyCodec.decodeSdkKey(preferences.getBinarySdkConfig().sdkKey);
        GallevoCore core =
                getInstance();

        // initialize runs on the instance returned by getInstance, which need not be this object.
        core.initialize(chc.applicationId, driverConfig,
                PublicApiUtils.getAndroidId(appContext), DeviceInfo.collect(appContext));
    }

    @Override
    public final GallevoOperationResult setDetectionMode(Context context, GallevoDriveDetectionMode driveDetectionMode) {
        GallevoConfiguration driverConfig = preferences.getGallevoConfiguration();
        DebugLogger.debugTagged("ProdGallevoImpl", "setGallevoDriveDetectionMode",
                "Setting driveDetectionMode to %s", driveDetectionMode.name());
        driverConfig.setDriveDetectionMode(driveDetectionMode);
        // The configuration is written through the AuthState for the passed context, not through
        // the preferences field.
        AuthState.getInstance(context).setConfiguration(driverConfig);
        Intent intent = new Intent();
        intent.setAction("com.gallevo.sdk.DriveDetectionMode");
        intent.putExtra("DRIVE_DETECTION_MODE_EXTRA_KEY", driveDetectionMode);
        // Listeners receive the new mode as a broadcast before any tracker is changed.
        BroadcastSender.getInstance(context).sendBroadcast(intent);
        if (driveDetectionMode == GallevoDriveDetectionMode.AUTO_ON) {
            applyDriveDetectionMode();
        } else {
            // Any mode other than AUTO_ON refreshes activity updates and then stops location
            // updates.
            getActivityTracker().refreshUpdates();
            // Remove any existing locationUpdates if running.
            getLocationTracker().stop();
        }
        // No input is rejected, so every call that returns reports success.
        return GallevoOperationResult.createSuccess();
    }

    @NonNull
    @Override
    final NoPowerLocationManager getLocationTracker() {
        if (locationManager == null) {
            // teardownInternal nulls this field, so a later call builds a new manager.
            locationManager = ManagerFactory.createLocationManager(appContext);
        }
        return locationManager;
    }

    @NonNull
    @Override
    final UserActivityManager getActivityTracker() {
        if (activityManager == null) {
            // teardownInternal nulls this field after stopping activity updates, so a later call
            // builds a new manager.
            activityManager = ManagerFactory.createActivityManager(appContext);
        }
        return activityManager;
    }

    @AnyThread
    @Nullable
    @Override
    public final CentralDataStore getDataStore() {
        return dataStore;
    }

    @Override
    public final EventJsonBuilder getEventStore() {
        if (eventJsonBuilder == null) {
            // dataStore must already be set. The constructor depends on this because it opens the
            // store before SettingsManager calls this method.
            eventJsonBuilder =
                    new EventJsonBuilder(dataStore.debugDataStore, preferences);
        }
        return eventJsonBuilder;
    }

    @Override
    public final Context getAppContext() {
        return appContext;
    }

    @Override
    protected final GallevoOperationResult beginDrive(@NonNull Context context, @NonNull String trackingId) {
        SdkStateGuard.check();
        // Checks run in order: setup, null or empty id, then disallowed characters. Each failure
        // is logged for the user and returned without changing any state.
        if (!isSdkSetup(context)) {
            GallevoOperationResult result = GallevoOperationResult
                    .createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call startDrive before setup.");
            PublicApiUtils.logResultForUser(result);
            return result;
        }
        if (trackingId == null || "".equals(trackingId)) {
            GallevoOperationResult result = GallevoOperationResult
                    .createError(GallevoErrorCode.INVALID_TRACKING_ID,
                            "Tracking id of a drive cannot be null or empty.");
            PublicApiUtils.logResultForUser(result);
            return result;
        }
        if (!PublicApiUtils.isValidInputParameter(trackingId)) {
            GallevoOperationResult result =
                    GallevoOperationResult.createError(GallevoErrorCode.INVALID_TRACKING_ID,
                            "Not a valid tracking id. Please look at Gallevo.isValidInputParameter(String) for list of disallowed characters in tracking id.");
            PublicApiUtils.logResultForUser(result);
            return result;
        }

        // Ids are cut to at most 64 characters, so a 70-character id keeps its first 64. The
        // stored id is compared in this cut form.
        String thisTrackingId = trackingId.substring(0, Math.min(trackingId.length(), 64));
        String storedTrackingId = preferences.getTrackingId();
        // A different stored id means another manual drive is active, so that drive is stopped
        // first, which also clears the stored id. The same id simply continues.
        if (storedTrackingId != null && !storedTrackingId.equals(thisTrackingId)) {
            stopDrive(context);
        }

        // With no trip manager, dispatchEvent with command 2 starts the trip service, waits, and
        // creates one in MANUAL_DRIVE state for this id. An existing manager is told to start a
        // manual drive instead.
        if (tripManager == null) {
            dispatchEvent(2, DriveState.MANUAL_DRIVE, thisTrackingId,
                    new DriveOptions(TripSource.Manual));
            if (tripManager == null) {
                dispatchEvent(2, DriveState.MANUAL_DRIVE, thisTrackingId,
                        new DriveOptions(TripSource.Manual));
            } else {
                tripManager.startManualDrive(thisTrackingId);
            }
        } else {
            tripManager.startManualDrive(thisTrackingId);
        }

        // Save the trackingId in the shared preferences.
        preferences.setTrackingId(thisTrackingId);
        DebugLogger.debugTagged("ProdGallevoImpl", "startDrive",
                "Starting drive with tracking id : " + thisTrackingId);
        return GallevoOperationResult.createSuccess();
    }

    @Override
    protected final GallevoOperationResult stopDrive(Context context) {
        SdkStateGuard.check();
        if (!isSdkSetup(context)) {
            GallevoOperationResult result = GallevoOperationResult
                    .createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call stopManualDrive before setup.");
            PublicApiUtils.logResultForUser(result);
            return result;
        }

        String trackingId = preferences.getTrackingId();
        // A missing id or a missing trip manager both mean there is nothing to stop. The stored id
        // is cleared only when the stop goes ahead.
        if (trackingId == null || "".equals(trackingId) || tripManager == null) {
            GallevoOperationResult result =
                    GallevoOperationResult.createError(GallevoErrorCode.NO_MANUAL_DRIVE,
                            "No active drive present. stopManualDrive() ignored.");
            PublicApiUtils.logResultForUser(result);
            return result;
        }

        tripManager.stopManualDrive();
        DebugLogger
                .debugTagged("ProdGallevoImpl", "stopManualDrive", "Stopped manual drive");
        preferences.setTrackingId(null);
        return GallevoOperationResult.createSuccess();
    }

    @Override
    protected final GallevoOperationResult recordEventFeedback(EventFeedback feedback) {
        // The feedback time is recorded first, and the save is flushed at once.
        preferences.setFeedbackTimestamp(feedback.timestamp);
        DebugLogger.debugTagged("CentralDataStore", "saveFeedback",
                "Saving feedback: " + feedback.toString());
        dataStore.save(feedback);
        dataStore.flush(true);
        return GallevoOperationResult.createSuccess();
    }

    @Override
    protected final GallevoOperationResult recordTripFeedback(TripFeedback feedback) {
        // Same steps as recordEventFeedback, applied to trip feedback.
        preferences.setFeedbackTimestamp(feedback.timestamp);
        DebugLogger.debugTagged("CentralDataStore", "saveFeedback",
                "Saving feedback: " + feedback.toString());
        dataStore.save(feedback);
        dataStore.flush(true);
        return GallevoOperationResult.createSuccess();
    }

    @Override
    protected final GallevoOperationResult mockAccident(Context context,
                                                         GallevoAccidentConfidence confidence) {
        // Both validation failures lead to one log-and-return point. tripInfo is dereferenced
        // below only when validations stayed null, which means a drive was found.
        GallevoOperationResult validations = null;
        ActiveDriveInfo tripInfo;
        if (!isSdkSetup(context)) {
            validations = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot trigger mock accident before setup.");
            tripInfo = null;
        } else {
            tripInfo = getActiveDriveInfo();
            if (tripInfo == null) {
                validations = GallevoOperationResult.createError(
                        GallevoErrorCode.MOCK_ACCIDENT_ERROR, "No trip in progress.");
            }
        }
        if (validations != null) {
            PublicApiUtils.logResultForUser(validations);
            return validations;
        }

        // The mock accident is placed at the drive's current location; without one, no event is
        // created.
        LocationPoint mockLocation = tripInfo.currentLocation;
        if (mockLocation == null) {
            GallevoOperationResult result = GallevoOperationResult.createError(
                    GallevoErrorCode.MOCK_ACCIDENT_ERROR,
                    "No GPS points found. Ensure that High accuracy mode is enabled in Location Settings on this device.");
            PublicApiUtils.logResultForUser(result);
            return result;
        }

        long accidentTimestamp = Clock.getTimestamp();
        Event mockAccidentEvent = EventTypeChecker.createMockAccidentEvent(accidentTimestamp,
                confidence, mockLocation);
        long tripStartTimestamp = tripInfo.startTimeMillis;

        // A fresh collision handler is built for each call, and the mock event goes through it
        // with the trip's start time.
        CollisionEventHandler collisionEventHandler =
                new CollisionEventHandler(dataStore, appContext);

        collisionEventHandler.onEvent(mockAccidentEvent, tripStartTimestamp);
        return GallevoOperationResult.createSuccess();
    }

    @Override
    protected final GallevoOperationResult stopAndSaveInsurancePeriod() {
        Period period = preferences.getInsurancePeriod();
        // An End event is saved only while a period is open. The stored period is cleared and
        // success returned either way.
        if (period != null) {
            DebugLogger
                    .debugTagged("ProdGallevoImpl", "stopAndSaveInsurancePeriod",
                            "Stopping insurance period with id : " + period.name());
            InsurancePeriodEvent insurancePeriodEvent = new InsurancePeriodEvent(
                    period, Clock.getTimestamp(),
                    PeriodEventType.End);
            dataStore.save(insurancePeriodEvent);
            dataStore.flush(true);
        }
        preferences.setInsurancePeriod(null);
        DebugLogger.debugTagged("ProdGallevoImpl", "stopAndSaveInsurancePeriod",
                "Stopped insurance period");
        return GallevoOperationResult.createSuccess();
    }

    @Override
    public final void scheduleWork() {
        if (jobScheduler == null) {
            jobScheduler = JobScheduler.getInstance(appContext);
        }
        JobScheduler js = jobScheduler;
        // The four recurring jobs are scheduled first, then a lame-duck task for the other
        // drivers' databases, and then cleanUp reapplies the detection mode and waits for the core
        // service.
        js.scheduleJob(JobScheduler.JobType.UPLOAD, false);
        js.scheduleJob(JobScheduler.JobType.CLEANUP, false);
        js.scheduleJob(JobScheduler.JobType.KILL_SWITCH_POLLER, false);
        js.scheduleJob(JobScheduler.JobType.RESET_CONNECTIONS, false);
        LameDuckTask.schedule(js, getOtherDriverIds(preferences.getDriverId()));

        cleanUp();
    }

    @Override
    public final GallevoOperationResult tearDown(@NonNull Context context) {
        AuthState prefs = AuthState.getInstance(context);
        // Never set up or already torn down counts as success, so repeated calls return early.
        if (!prefs.isSdkSetupInternally()) {
            DebugLogger.debugTagged("ProdGallevoImpl", "teardown",
                    "Calling teardown: SDK not setup or already torn down.");
            return GallevoOperationResult.createSuccess();
        }
        DebugLogger.info("ProdGallevoImpl", "teardown", "SDK teardown");
        // Internal teardown runs before preferences are cleared because it reads the setup flags
        // and the stored insurance period.
        teardownInternal(context);
        WakeupAlarmScheduler.getInstance().clearState(context);
        context.stopService(new Intent(context, GallevoService.class));
        preferences.clear();
        LogFlusher.flush();
        DebugLogger.info("ProdGallevoImpl", "teardown", "Gallevo is torn down.");
        // The singleton reference is dropped last, after this instance's resources are released
        // and most of its fields are null.
        GallevoCore.instance = null;
        return GallevoOperationResult.createSuccess();
    }

    private void teardownInternal(Context context) {
        DebugLogger.debugTagged("ProdGallevoImpl", "teardownInternal", "Calling " + "teardownInternal");
        if (!AuthState.getInstance(context).isSdkSetupInternally()) {
            DebugLogger.debugTagged("ProdGallevoImpl", "teardownInternal",
                    "Calling teardownInternal: SDK not setup or already torn down.");
            return;
        }

        UserActivityManager activityTracker = getActivityTracker();
        // Activity updates are torn down through a connected client.
        if (activityTracker.apiClient == null || !activityTracker.activityUpdatesActive) {
            // A client is built when none exists. The blocking connect runs when there was no
            // client or updates were inactive, so stopActivityUpdates then runs on a connected
            // client.
            if (activityTracker.apiClient == null) {
                activityTracker.apiClient = new GoogleApiClient.Builder(activityTracker.appContext)
                        .addApi(ActivityRecognition.API).build();
            }
            DebugLogger.debugTagged("UserActivityManager", "teardownActivityUpdates",
                    "Blocking connect for Activity Updates");
            activityTracker.apiClient.blockingConnect();
        }
        activityTracker.stopActivityUpdates();
        // Each tracker is nulled after teardown, so getActivityTracker and getLocationTracker
        // would build new ones if called later.
        activityManager = null;

        getLocationTracker().teardown();
        locationManager = null;
        if (tripManager != null) {
            tripManager.release();
            tripManager = null;
        }
        // Command 3, the same one resetState sends, is sent here without waiting on sessionLock.
        ServiceManager.startTripService(appContext, 3);

        // This runs while dataStore is still open, because it saves and flushes the End event.
        stopAndSaveInsurancePeriod();

        metricsManager.unregister(BroadcastSender.getInstance(metricsManager.context));
        metricsManager.enabled = false;

        JobScheduler js = JobScheduler.getInstance(context);
        // All scheduled jobs are cancelled, and the lame-duck tasks are also cancelled by their
        // tag.
        js.cancelAll();
        js.cancelTags("gallevo_lame_duck");
        GallevoJobService.cancelAllJobs();

        connectivityMonitor = null;

        SettingsManager sm = settingsManager;
        // A pending settings task is cancelled with interruption before the executor it may depend
        // on is shut down.
        AsyncTask task = sm.pendingTask;
        if (task != null) {
            task.cancel(true);
            sm.pendingTask = null;
        }

        if (executorService != null) {
            // shutdownNow interrupts running tasks. The wait is capped at 5 seconds so teardown
            // cannot hang, and an interrupt ends it early.
            executorService.shutdownNow();
            try {
                executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            executorService = null;
        }
        settingsManager = null;

        if (dataStore != null) {
            // The store is flushed before closing, so queued records are written out before the
            // handle goes away.
            dataStore.flush(true);
            dataStore.close();
            CentralDataStore.clear();
            dataStore = null;
        }
        AlarmManager alarmManager = SetupAlarmManager.getAlarmManager(appContext);
        DebugLogger.debugTagged("SetupAlarmManager", "unsetAlarm", "Stopping setupAlarm");
        alarmManager.cancel(SetupAlarmManager.createSetupPendingIntent(appContext));
        // Both setup flags are cleared, so a repeated tearDown or teardownInternal takes its early
        // return.
        AuthState.getInstance(context).setSdkSetupExternally(false);
        AuthState.getInstance(context).setSdkSetupInternally(false);
        AuthState.resetCache();
    }


    @Override
    public final void notifyStatus(Context context, int command) {
        // This starts the trip service with the command and blocks until another thread notifies
        // sessionLock. The lock is held from the service start to the wait, so the notify cannot
        // be missed. An interrupt just ends the wait.
        synchronized (sessionLock) {
            ServiceManager.startTripService(context, command);
            try {
                sessionLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public final void dispatchEvent(int command, DriveState state,
                                    String trackingId, DriveOptions options) {
        notifyStatus(appContext, command);

        // Only a dispatch with no trip manager creates one. When a manager already exists, state,
        // trackingId and options are ignored, and only the service start and the alarm reset
        // happen.
        if (tripManager == null) {
            startTripManager(state, trackingId, options);
        }

        WakeupAlarmScheduler.getInstance().reset(appContext);
    }
    private void startTripManager(@NonNull DriveState state, String trackingId,
                                  DriveOptions options) {
        GallevoDriveDetectionMode mode = preferences.getDriveDetectionMode();
        // The new manager uses the current detection mode, the open data store, the connectivity
        // monitor and the shared scheduler. startDetection then begins in the given state.
        tripManager = new TripManager(appContext, mode, dataStore, connectivityMonitor,
                getScheduler());
        tripManager.startDetection(state, trackingId, options);
    }

    /**
     * Session ids are ignored by this implementation.
     */
    @Override
    protected final void setSessionId(@Nullable String sessionId) {

    }

    @Override
    public final void setActiveDrive(ActiveDriveHolder activeDrive) {
        this.activeDrive = activeDrive;
    }

    @AnyThread
    @Override
    public final ActiveDriveHolder getActiveDrive() {
        return activeDrive;
    }

    @Override
    final void cleanUp() {
        // The detection mode is reapplied first, which may block on the activity or location setup
        // lock.
        applyDriveDetectionMode();
        // Unless the service is disabled, the core service is started and this thread waits on
        // setupLock until notified, and then the wakeup alarm is reset.
        if (!FeatureFlags.isServiceDisabled()) {
            synchronized (setupLock) {
                ServiceManager.startCoreService(appContext);
                try {
                    setupLock.wait();
                } catch (InterruptedException e) {
                }
            }

            WakeupAlarmScheduler.getInstance().reset(appContext);
        }
        // Settings are initialized and the setup alarm is scheduled whether or not the service
        // step ran.
        settingsManager.initialize(appContext, null);
        SetupAlarmManager.scheduleSetupAlarm(appContext);
    }

}
