/*
 * Setup state lives in AuthState as two flags. The internal flag decides whether getSetupInstance
 * keeps, creates or drops the static instance. The external flag, checked through
 * hasValidSetupState by isSdkSetup, is raised only as the last step of a successful full setup.
 * Calls that need the SDK check one of these two gates: either isSdkSetup or a non-null
 * getSetupInstance. Insurance-period starts end the previous period through
 * stopInsurancePeriodInternal before they persist the new period and save its Start event to the
 * data store. Subclasses provide drive control, detection mode, feedback recording and the shared
 * components through the abstract methods.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoSettingsCallback;
import com.gallevo.sdk.GallevoState;
import com.gallevo.sdk.GallevoStateCallback;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.feedback.GallevoFeedback;
import com.gallevo.sdk.services.TripService;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Base of the SDK runtime. Static entry points run their work as an OperationTask on the
 * HandlerHolder handler and deliver results through the handler from
 * PublicApiUtils.createMainHandler(). The shared instance is a StandaloneGallevo in standalone
 * manifest mode and comes from GallevoImpl.create otherwise.
 */
public abstract class GallevoCore {

  public static final Object setupLock = new Object();
  public static final Object sessionLock = new Object();
  public static final Object activitySetupLock = new Object();
  public static final Object locationSetupLock = new Object();
  /**
   * Holds the shared runtime, which keeps a Context, hence the lint suppression. Within this class
   * only getSetupInstance assigns it. getInstance and setup read it directly, without the setup
   * check.
   */
  @SuppressLint("StaticFieldLeak")
  protected static GallevoCore instance = null;

  /**
   * Validates locally, then calls setupInBackgroundThread. On failure it logs diagnostics and
   * unwinds any existing instance. On success it announces location state and queues a
   * partial-trip fix. Each setup call is posted as its own task, so calls made in sequence run in
   * sequence on that handler rather than overlapping.
   */
  @AnyThread
  public static void setup(final Context context,
      @NonNull final GallevoConfiguration configuration,
      @Nullable final Class<? extends GallevoBroadcastReceiver> appIntentServiceClass,
      @Nullable final Class<? extends GallevoNotificationProvider> notificationProviderClass,
      @Nullable final GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Nullable
      @Override
      public GallevoOperationResult runOperation() {
        // The application context is used so that the work below does not depend on the lifetime
        // of the component that called setup.
        final Context appContext = context.getApplicationContext();
        SetupHooks.onSetupStarted();

        GallevoOperationResult ret = null;
        // These checks need no Play Services and no network. If either fails, ret is set and
        // returned below after logging, without touching stored state or any instance.
        if (!OsVersionCheck.isSupported()) {
          ret = GallevoOperationResult.createError(GallevoErrorCode.ANDROID_VERSION_NOT_SUPPORTED,
              ErrorMessages.ANDROID_VERSION_NOT_SUPPORTED);
        } else if (notificationProviderClass == null
            && ManifestConfig.requiresNotificationProvider(appContext)) {
          ret = GallevoOperationResult.createError(GallevoErrorCode.NOTIFICATION_PROVIDER_ERROR,
              "Notification Provider is required for Gallevo SDK setup");
        }

        // Checks for basic requirements
        if (ret != null) {
          PublicApiUtils.logResultForUser(ret);
          return ret;
        }

        DebugLogger.debugTagged("GallevoImpl",
            "setup",
            "Setup running on thread %s",
            Thread.currentThread().getName());

        // All further validation, authentication and initialization happen in this call. Only its
        // result decides whether to unwind or to announce success.
        SetupResult setupResult = setupInBackgroundThread();
        if (!setupResult.result.isSuccess()) {
          // getSetupInstance returns an instance only while the internal setup flag is still set
          // from an earlier setup. That instance is torn down; when there is none,
          // SdkCleanup.releaseResources runs instead.
          final GallevoCore instance = getSetupInstance(appContext);
          if (instance != null) {
            // Only three error codes add extra diagnostics; any other code gets only the generic
            // failure line. For INVALID_SDK_KEY the key length is logged, for example 32 for a
            // 32-character key, not the key itself.
            switch (setupResult.result.getErrorCode()) {
              case INVALID_SDK_KEY:
                DebugLogger.debugTagged("GallevoImpl", "setup", "Passed sdkKey length: " +
                    (configuration.getSdkKey() == null
                        ? "null"
                        : String.valueOf(configuration.getSdkKey().length())));
                break;
              case INVALID_DRIVER_ID:
                DebugLogger.debugTagged("GallevoImpl", "setup", "Passed userId: " +
                    configuration.getDriverId());
                break;
              case NOTIFICATION_PROVIDER_ERROR:
                DebugLogger.debugTagged("GallevoImpl",
                    "setup",
                    "NotificationProvider: " + (notificationProviderClass == null ? "null" : notificationProviderClass
                        .getName()));
                break;
            }

            DebugLogger.debugTagged("GallevoImpl",
                "setup",
                "Setup failed: " + setupResult.result.getErrorMessage());
            instance.tearDown(appContext);
          } else {
            SdkCleanup.releaseResources();
          }
        } else {
          // Sends intents with the location-settings and location-permission actions through
          // BroadcastSender. It then posts a PartialTripFixTask with the application context to
          // the SDK handler.
          final BroadcastSender broadcastSender = BroadcastSender.getInstance(appContext);
          broadcastSender.sendBroadcast(new Intent("com.gallevo.sdk.LOCATION_SETTINGS"));
          broadcastSender.sendBroadcast(new Intent("com.gallevo.sdk.LOCATION_PERMISSION"));
          HandlerHolder.postWithContext(appContext, new PartialTripFixTask(appContext));
        }

        return setupResult.result;
      }

      // Returns the first failure in this order: Play Services availability, configuration fields,
      // then authentication (skipped in standalone mode). If nothing fails, it persists the
      // configuration and initializes the instance. A matching existing setup short-circuits
      // before any authentication.
      private SetupResult setupInBackgroundThread() {
        final Context appContext = context.getApplicationContext();
        // SERVICE_VERSION_UPDATE_REQUIRED maps to the update-required error. Every other
        // non-SUCCESS status maps to the unavailable error.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
            != ConnectionResult.SUCCESS) {
          final GallevoOperationResult result;
          if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
              == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            result = GallevoOperationResult.createError(
                GallevoErrorCode.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
                "Cannot setup gallevo SDK as Google Play Services version installed on device needs to be updated.");
          } else {
            result = GallevoOperationResult.createError(
                GallevoErrorCode.GOOGLE_PLAY_SERVICES_UNAVAILABLE,
                "Cannot setup Gallevo SDK as Google Play services is not available on this device.");
          }
          PublicApiUtils.logResultForUser(result);
          return new SetupResult(result);
        }

        // Driver id rules, checked in order: not null, not empty, only allowed characters, at most
        // 64 characters. A 65-character id passes the first three checks and fails here. The sdk
        // key only has to be non-null and non-empty at this stage; the server checks it later.
        GallevoOperationResult preliminaryFeedback;
        if (configuration == null) {
          preliminaryFeedback = GallevoOperationResult.createError(
              GallevoErrorCode.GALLEVO_CONFIGURATION_ERROR,
              "Cannot perform this operation as GallevoConfiguration is null");
        } else if (configuration.getDriverId() == null || "".equals(configuration.getDriverId())) {
          preliminaryFeedback = GallevoOperationResult.createError(
              GallevoErrorCode.INVALID_DRIVER_ID,
              "Invalid value supplied for driver id. It should be a non null, non empty string which uniquely identifies this driver for this application");
        } else if (!PublicApiUtils.isValidInputParameter(configuration.getDriverId())) {
          preliminaryFeedback = GallevoOperationResult.createError(
              GallevoErrorCode.INVALID_DRIVER_ID,
              "Not a valid driver Id, cannot continue. Please look at Gallevo.isValidInputParameter(String) for list of disallowed characters in driverId");
        } else if (configuration.getDriverId().length() > 64) {
          preliminaryFeedback = GallevoOperationResult.createError(
              GallevoErrorCode.INVALID_DRIVER_ID,
              "driverId cannot be longer than 64 characters.");
        } else {
          final String sdkKey = configuration.getSdkKey();
          if (sdkKey != null && !"".equals(sdkKey)) {
            preliminaryFeedback = GallevoOperationResult.createSuccess();
          } else {
            preliminaryFeedback = GallevoOperationResult.createError(
                GallevoErrorCode.INVALID_SDK_KEY,
                "Not a valid sdk key, cannot continue. To get your key, please sign up at https://developers.vendor.example..  If you have already signed up, ensure that you are using the SDK key from your account and not the Analytics API key for SDK setup.");
          }
        }
        if (!preliminaryFeedback.isSuccess()) {
          PublicApiUtils.logResultForUser(preliminaryFeedback);
          return new SetupResult(preliminaryFeedback);
        }

        // Reuse path. If the stored setup is valid and isSameConfiguration accepts the stored
        // configuration, setup does not authenticate again. Instead it refreshes the two stored
        // classes, applies a changed detection mode and changed driver attributes to the running
        // instance, and reschedules work.
        final AuthState settingsStore = AuthState.getInstance(appContext);
        final GallevoConfiguration existingConfig = settingsStore.getGallevoConfiguration();
        if (hasValidSetupState(appContext)
            && existingConfig != null
            && PublicApiUtils.isSameConfiguration(existingConfig, configuration)) {
          DebugLogger.info("GallevoImpl",
              "setupInBackgroundThread",
              "Gallevo is already setup for this driver Id.");

          settingsStore.setAppIntentServiceClass(appIntentServiceClass);
          settingsStore.setNotificationProviderClass(notificationProviderClass);

          final GallevoCore instance = getSetupInstance(appContext);
          final GallevoCore sdk = GallevoCore.instance;
          GallevoOperationResult result = null;

          // A failed mode change becomes the setup result immediately, before attributes are
          // compared and before work is rescheduled.
          if (configuration.getGallevoDriveDetectionMode() !=
              existingConfig.getGallevoDriveDetectionMode()) {
            result = sdk.setDetectionMode(appContext, configuration.getGallevoDriveDetectionMode());

            if (!result.isSuccess()) {
              return new SetupResult(result);
            }
          }

          // Attributes go to the instance only when equals reports a difference, so an unchanged
          // configuration does no extra work.
          final GallevoDriverAttributes newAttributes = configuration.getDriverAttributes();
          final GallevoDriverAttributes oldAttributes = existingConfig.getDriverAttributes();
          if (!newAttributes.equals(oldAttributes)) {
            sdk.setDriverAttributes(newAttributes);
          }

          // result is still null here when the detection mode was unchanged, so it becomes a plain
          // success.
          if (result == null) {
            result = GallevoOperationResult.createSuccess();
          }

          if (result != null && result.isSuccess()) {
            instance.scheduleWork();
          }

          return new SetupResult(result == null ? GallevoOperationResult.createSuccess() : result);
        } else if (hasValidSetupState(appContext) && existingConfig != null &&
            !configuration.equals(existingConfig)) {
          DebugLogger.info("GallevoImpl",
              "setupInBackgroundThread",
              "Gallevo is setup already with a different configuration. Tearing it down and " +
                  "re-initializing");

          final GallevoCore instance = getSetupInstance(appContext);
          if (instance != null) {
            DebugLogger.debugTagged("GallevoImpl",
                "setupInBackgroundThread",
                "Setup called with a different configuration");
            instance.tearDown(appContext);
          } else {
            SdkCleanup.releaseResources();
          }
        }

        final String androidId;
        final UploaderConfig uploaderConfig;

        // Standalone mode skips authentication entirely. No uploader config exists, so initialize
        // receives a null application id.
        if (ManifestConfig.isStandaloneMode(appContext)) {
          androidId = "";
          uploaderConfig = null;
        } else {
          androidId = PublicApiUtils.getAndroidId(appContext);
          // authenticate receives the settings store and the device id so the server response can
          // be tied to this install; the outcome depends only on the status code checked below.
          final AuthResponse authResponse = AuthResponse.authenticate(
              appContext,
              settingsStore,
              configuration,
              androidId);

          // A missing response is treated like a rejected key
          if (authResponse == null
              || authResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            final GallevoOperationResult result = GallevoOperationResult.createError(
                GallevoErrorCode.INVALID_SDK_KEY,
                "Not a valid sdk key, cannot continue. To get your key, please sign up at https://developers.vendor.example..  If you have already signed up, ensure that you are using the SDK key from your account and not the Analytics API key for SDK setup.");
            PublicApiUtils.logResultForUser(result);
            return new SetupResult(result);
          } else if (authResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            final GallevoOperationResult result = GallevoOperationResult.createError(
                GallevoErrorCode.INVALID_SDK_KEY,
                "Not a valid sdk key, cannot continue. To get your key, please sign up at https://developers.vendor.example..  If you have already signed up, ensure that you are using the SDK key from your account and not the Analytics API key for SDK setup.");
            PublicApiUtils.logResultForUser(result);
            return new SetupResult(result);
          } else if (authResponse.statusCode == HttpURLConnection.HTTP_OK) {
            final DetectionSettings detectionSettings =
                SdkConfigCodec.fromBinary(authResponse.sdkConfig);
            if (detectionSettings != null
                && detectionSettings.uploadKey != null
                && detectionSettings.authKey != null
                && detectionSettings.appKey != null
                && detectionSettings.accessKey != null
                && detectionSettings.sdkKey != null
                && SdkKeyCodec.decodeSdkKey(detectionSettings.sdkKey) != null) {
              uploaderConfig = SdkKeyCodec.decodeSdkKey(detectionSettings.sdkKey);

              if (uploaderConfig == null) {
                final GallevoOperationResult result = GallevoOperationResult.createError(
                    GallevoErrorCode.INVALID_SDK_KEY,
                    "Unable to parse SDK key. Please contact support@vendor.example if issue persists.");
                PublicApiUtils.logResultForUser(result);
                return new SetupResult(result);
              }

              // The stored driver id is derived from the package name, the server application id,
              // the caller's driver id and the device id. It is saved with the auth response only
              // when non-empty.
              final String data = PublicApiUtils.computeDriverId(
                  context.getPackageName(),
                  uploaderConfig.applicationId,
                  configuration.getDriverId(),
                  androidId);
              if (data != null && !"".equals(data)) {
                DebugLogger.debugTagged("GallevoImpl",
                    "setupInBackgroundThread",
                    "Created new id : " + data);
                settingsStore.setDriverId(data);
                settingsStore.onAuthenticationResponse(authResponse);
              } else {
                final GallevoOperationResult result = GallevoOperationResult.createError(
                    GallevoErrorCode.GALLEVO_SDK_ERROR,
                    "Driver Id could not be computed. Driver id: " + configuration.getDriverId());
                PublicApiUtils.logResultForUser(result);
                return new SetupResult(result);
              }
            } else {
              return new SetupResult(GallevoOperationResult.createError(
                  GallevoErrorCode.GALLEVO_SDK_ERROR,
                  "Unable to parse binary network response. Please contact support@vendor.example " +
                      "if issue persists."));
            }
          } else {
            final GallevoOperationResult result = GallevoOperationResult.createError(
                GallevoErrorCode.NETWORK_NOT_AVAILABLE,
                "Cannot setup on device as network connectivity is unavailable or is flaky. " +
                    "Gallevo setup requires network connectivity. " +
                    "Try again after connecting the device to a reliable network. " +
                    "Contact support@vendor.example if problem persists.");
            PublicApiUtils.logResultForUser(result);
            return new SetupResult(result);
          }
        }

        // Classes and configuration are persisted before the instance is created, so initialize
        // and any code reading the settings store see the new values.
        settingsStore.setAppIntentServiceClass(appIntentServiceClass);
        settingsStore.setNotificationProviderClass(notificationProviderClass);
        settingsStore.setConfiguration(configuration);

        // This branch only logs. An instance left over from an earlier setup is reused by
        // getSetupInstance below, not replaced.
        if (GallevoCore.instance != null && !settingsStore.isSdkSetupInternally()) {
          DebugLogger.debugTagged("GallevoImpl",
              "setupInBackgroundThread",
              "Gallevo instance is not null even though this is a new setup call");
        }

        // The internal flag must be set before getSetupInstance: without it that call clears the
        // static instance and returns null.
        settingsStore.setSdkSetupInternally(true);
        final GallevoCore core = getSetupInstance(appContext);
        // appId is the server-assigned application id, or null in standalone mode where no
        // uploader config exists.
        core.initialize((uploaderConfig == null) ? null : uploaderConfig.applicationId,
            configuration,
            androidId,
            DeviceInfo.collect(appContext));
        core.scheduleWork();

        // The external flag is raised last. hasValidSetupState, and so isSdkSetup, reports a setup
        // only after initialize and scheduleWork have both run.
        settingsStore.setSdkSetupExternally(true);
        DebugLogger.info("GallevoImpl", "setupInBackgroundThread", "Gallevo is setup.");
        return new SetupResult(GallevoOperationResult.createSuccess());
      }
    });
  }

  /**
   * Returns the current static value without checking setup state and without creating an
   * instance. It is null until getSetupInstance has created one.
   */
  @AnyThread
  @Nullable
  public static GallevoCore getInstance() {
    return instance;
  }

  /**
   * Requires the full isSdkSetup check before doing anything. The actual work is in
   * stopInsurancePeriodInternal, which checks for an instance again.
   */
  @AnyThread
  public static void stopInsurancePeriod(@NonNull final Context context,
      @Nullable final GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Nullable
      @Override
      public GallevoOperationResult runOperation() {
        final boolean isSdkSetup = isSdkSetup(context);
        GallevoOperationResult result = null;
        if (!isSdkSetup) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call stopInsurancePeriod before setup.");
          PublicApiUtils.logResultForUser(result);
          return result;
        } else {
          result = stopInsurancePeriodInternal(context);
        }
        return result;
      }
    });
  }

  /**
   * Needs only an instance from getSetupInstance, which depends on the internal flag, not on the
   * stricter isSdkSetup check.
   */
  @AnyThread
  public static void stopManualDrive(final Context context,
      final @Nullable GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Nullable
      @Override
      public GallevoOperationResult runOperation() {
        DebugLogger.debugTagged("GallevoImpl", "doOnHandler", "Calling stopManualDrive");

        final GallevoCore instance = getSetupInstance(context);

        GallevoOperationResult result = null;
        if (instance == null) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call stopManualDrive before setup.");
          PublicApiUtils.logResultForUser(result);
        } else {
          result = instance.stopDrive(context);
        }

        return result;
      }
    });
  }

  /**
   * Erases all persisted SDK data, but only while the SDK is not set up; otherwise it returns
   * GALLEVO_SDK_NOT_TORN_DOWN and deletes nothing.
   */
  @AnyThread
  public static void wipeOut(final Context appContext, final GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Override
      public GallevoOperationResult runOperation() {
        if (isSdkSetup(appContext)) {
          DebugLogger.debugTagged("GallevoImpl",
              "doOnHandler",
              "Wipe out request denied since SDK is setup");
          return GallevoOperationResult.createError(GallevoErrorCode.GALLEVO_SDK_NOT_TORN_DOWN,
              "Cannot wipe out while sdk is running.");
        }

        AuthState.getInstance(appContext).clear();

        // Only databases whose names carry the SDK prefix are deleted; the host app's own
        // databases are left alone.
        for (final String dbName : appContext.databaseList()) {
          if (dbName.startsWith("com.gallevo.sdk.db.")) {
            appContext.deleteDatabase(dbName);
          }
        }

        // Each buffer's pending list is cleared while holding that list's own monitor, so the
        // clear cannot interleave with other code synchronized on the same list.
        for (LogFileType logBuffer : LogFileType.values()) {
          synchronized (logBuffer.pendingEntries) {
            logBuffer.pendingEntries.clear();
          }
        }

        MetricsManager.deleteAllMetricFiles(appContext);

        PublicApiUtils.deleteRecursively(FilePaths.getSdkDir(appContext));
        return GallevoOperationResult.createSuccess();
      }
    });
  }

  /**
   * Posted straight to the SDK handler instead of going through runOnHandler. When the SDK has no
   * instance, fetchSettings is never called and the callback wrapper receives nothing.
   */
  public static void getGallevoSettings(final Context context,
      @NonNull final GallevoSettingsCallback callback) {

    final SettingsCallbackWrapper wrapper = new SettingsCallbackWrapper(callback);
    HandlerHolder.postWithContext(context, new Runnable() {
      @Override
      public void run() {
        final GallevoCore gallevo = getSetupInstance(context);

        if (gallevo != null) {
          gallevo.getSettingsManager().fetchSettings(context, wrapper);
        }
      }
    });
  }

  /**
   * Returns the shared instance while the sdk is set up, creating it when needed, and clears it
   * otherwise.
   */
  @Nullable
  public static synchronized GallevoCore getSetupInstance(Context context) {
    // Synchronized on the class, so concurrent callers see and create at most one instance.
    AuthState settingsStore = AuthState.getInstance(context);
    boolean isSDKSetup = settingsStore.isSdkSetupInternally();
    // Clearing on a false flag means that after teardown any later call gets null, even if an
    // instance object still existed.
    if (!isSDKSetup) {
      instance = null;
    } else if (instance == null) {
      // The instance type is chosen by the manifest: standalone mode gets a StandaloneGallevo,
      // otherwise GallevoImpl.create builds it.
      if (ManifestConfig.isStandaloneMode(context)) {
        instance = new StandaloneGallevo(context);
      } else {
        instance = GallevoImpl.create(context);
      }
    }
    return instance;
  }

  /**
   * Shared by both start paths so each start first ends the previous period. It switches detection
   * to AUTO_OFF, stops a running drive, then calls stopAndSaveInsurancePeriod.
   */
  private static GallevoOperationResult stopInsurancePeriodInternal(Context context) {
    GallevoOperationResult result;
    final GallevoCore instance = getSetupInstance(context);

    if (null == instance) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call stopInsurancePeriod before setup.");
      PublicApiUtils.logResultForUser(result);
      return result;
    }
    // Turning detection off comes first, so no new drive can begin while the period is being
    // closed.
    result = instance.setDetectionMode(context, GallevoDriveDetectionMode.AUTO_OFF);

    // Any failure of the mode change is reported as SDK_NOT_SETUP, whatever code the instance
    // returned.
    if (!result.isSuccess()) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call stopInsurancePeriod before setup.");
      PublicApiUtils.logResultForUser(result);
      return result;
    }

    final AuthState settingsStore = AuthState.getInstance(context);
    final GallevoState state = getState(context);
    // A drive is stopped only when getState reports one in progress and a tracking id is stored. A
    // failed stop aborts before the period is saved.
    if (state != null && state.isDriveInProgress
        && settingsStore.getTrackingId() != null) {
      result = instance.stopDrive(context);
      if (!result.isSuccess()) {
        return result;
      }
    }

    return instance.stopAndSaveInsurancePeriod();
  }

  /**
   * Standalone mode has its own check. Otherwise setup needs both the stored flags checked by
   * hasValidSetupState and a scheduled setup alarm.
   */
  @AnyThread
  public static boolean isSdkSetup(final Context context) {
    if (ManifestConfig.isStandaloneMode(context)) {
      return StandaloneGallevo.isSDKSetup(context);
    }

    if (!hasValidSetupState(context)) {
      return false;
    }

    return SetupAlarmManager.isSetupAlarmSet(context.getApplicationContext());
  }

  @AnyThread
  private static boolean hasValidSetupState(Context context) {
    AuthState settingsStore = AuthState.getInstance(context);
    return settingsStore.isSdkSetupExternally() &&
        SdkConfigCodec.isVerboseEnabled(settingsStore) &&
        settingsStore.isNotificationDisabled(context) &&
        settingsStore.isAppIntentServiceUsable();
  }

  /**
   * Returns synchronously. The debug timestamp is stored now, while upload scheduling is posted to
   * the SDK handler, so success does not mean the upload was scheduled yet.
   */
  @AnyThread
  public static GallevoOperationResult sendDebugReport(Context appContext) {
    DebugLogger.debugTagged("GallevoImpl", "sendDebugReport", "GallevoImpl: sendDebugReport");
    final long timestamp = Clock.getTimestamp();
    AuthState settingsStore = AuthState.getInstance(appContext);
    if (isSdkSetup(appContext) && settingsStore != null) {
      settingsStore.setDebugTimestamp(timestamp);
      HandlerHolder.postWithContext(appContext, new Runnable() {
        @Override
        public void run() {
          // The instance is looked up again inside the runnable, because setup state can change
          // between posting and running.
          final GallevoCore instance = getSetupInstance(appContext);
          if (instance != null) {
            UploadScheduler.scheduleUpload(appContext, instance.getScheduler());
          }
        }
      });
      return GallevoOperationResult.createSuccess();
    } else {
      return GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call send debug report before setup.");
    }
  }

  @AnyThread
  private static GallevoConfiguration getConfiguration(Context appContext) {
    final AuthState settingsStore = AuthState.getInstance(appContext);
    if (settingsStore == null) {
      return null;
    }
    return settingsStore.getGallevoConfiguration();
  }

  @AnyThread
  public static GallevoState getState(Context context) {
    // Null when the sdk is not set up or has no stored configuration.
    final boolean isSdkSetup = isSdkSetup(context);
    if (!isSdkSetup) {
      return null;
    }

    final GallevoState gallevoState = new GallevoState();

    final GallevoConfiguration configuration = getConfiguration(context);
    if (configuration == null) {
      return null;
    } else {
      gallevoState.gallevoConfiguration = configuration;
    }

    final AuthState settingsStore = AuthState.getInstance(context);
    if (settingsStore == null) {
      return null;
    }

    // The drive flag comes from the existing instance through getInstance. This does not create an
    // instance, so the flag is false when none exists yet.
    gallevoState.isForegroundService = TripService.isForegroundActive();
    final GallevoCore sdk = getInstance();
    gallevoState.isDriveInProgress = sdk != null &&
        sdk.getActiveDriveInfo() != null;

    return gallevoState;
  }

  @AnyThread
  public static AuthState getSettingsStoreFor(Context context) {
    return AuthState.getInstance(context);
  }

  /**
   * Partial-trip repair and the charging-state update run on the SDK handler, and only when
   * isSdkSetup passes at the moment the runnable executes.
   */
  public static void restartServices(final Context context) {
    HandlerHolder.postWithContext(context, new Runnable() {
      @Override
      public void run() {
        if (GallevoCore.isSdkSetup(context)) {
          PartialTripFixer.fixPartialTrip(context);
          ChargingState.update(context);
        }
      }
    });
  }

  /**
   * Runs on the calling thread. Checks happen in order: setup, null or empty id, disallowed
   * characters. Valid ids are cut to 64 characters, so a 100-character id is stored as its first
   * 64.
   */
  @AnyThread
  public static GallevoOperationResult startSession(Context context, String sessionId) {
    AuthState settingsStore = AuthState.getInstance(context);
    if (!isSdkSetup(context) || settingsStore == null) {
      final GallevoOperationResult result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call startSession before setup.");

      PublicApiUtils.logResultForUser(result);
      return result;
    } else if (sessionId == null || "".equals(sessionId)) {
      final GallevoOperationResult result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_SESSION_ID,
          "Session id cannot be null or empty.");
      PublicApiUtils.logResultForUser(result);

      return result;
    } else if (!PublicApiUtils.isValidInputParameter(sessionId)) {
      final GallevoOperationResult result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_SESSION_ID,
          "Not a valid session id. Please look at Gallevo.isValidInputParameter(String) for " +
              "list of disallowed characters in session id.");
      PublicApiUtils.logResultForUser(result);

      return result;
    } else {
      sessionId = sessionId.substring(0, Math.min(sessionId.length(), 64));
      DebugLogger.debugTagged("GallevoImpl",
          "startSession",
          "Starting session with id : " + sessionId);
      // The id is persisted first, then pushed to the live instance when one exists.
      settingsStore.setSessionId(sessionId);

      GallevoCore instance = getSetupInstance(context);
      if (instance != null) {
        instance.setSessionId(sessionId);
      }
      return GallevoOperationResult.createSuccess();
    }
  }

  @AnyThread
  public static GallevoOperationResult stopSession(Context context) {
    AuthState settingsStore = AuthState.getInstance(context);
    if (!isSdkSetup(context) || settingsStore == null) {
      final GallevoOperationResult result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call stopSession before setup.");
      PublicApiUtils.logResultForUser(result);
      return result;
    } else {
      DebugLogger.debugTagged("GallevoImpl", "stopSession", "Stopping session");
      settingsStore.setSessionId(null);

      final GallevoCore instance = getSetupInstance(context);
      if (instance != null) {
        instance.setSessionId(null);
      }
      return GallevoOperationResult.createSuccess();
    }
  }

  /**
   * Validation failures call the callback directly on the caller's thread, not through a handler.
   * Otherwise the upload is handed to a FileUploaderTask with the configuration's driver id and
   * sdk key.
   */
  public static void uploadAllGallevoData(Context appContext,
      GallevoConfiguration configuration,
      GallevoNotificationContainer container,
      GallevoOperationCallback callback) {
    if (configuration == null) {
      final GallevoOperationResult result = GallevoOperationResult.createError(
          GallevoErrorCode.GALLEVO_CONFIGURATION_ERROR,
          "Cannot perform this operation as GallevoConfiguration is null");
      callback.onCompletion(result);
      return;
    }
    if (container == null) {
      final GallevoOperationResult result = GallevoOperationResult.createError(
          GallevoErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR,
          "Cannot upload GallevoData on device as GallevoNotificationContainer is null.");
      callback.onCompletion(result);
      return;
    }
    final String driverId = configuration.getDriverId();
    final String sdkKey = configuration.getSdkKey();
    final FileUploaderTask fileUploaderTask = new FileUploaderTask(
        appContext.getApplicationContext(),
        driverId,
        sdkKey,
        container,
        callback);
    //noinspection unchecked
    fileUploaderTask.execute();
  }

  /**
   * Teardown with no instance counts as success, so it can be called repeatedly.
   */
  @AnyThread
  public static void teardown(final Context context,
      final @Nullable GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Nullable
      @Override
      public GallevoOperationResult runOperation() {
        GallevoCore instance = getSetupInstance(context);
        DebugLogger.debugTagged("GallevoImpl",
            "doOnHandler",
            "Gallevo: Calling teardown as external message on handler");
        if (instance != null) {
          return instance.tearDown(context.getApplicationContext());
        } else {
          return GallevoOperationResult.createSuccess();
        }
      }
    });
  }

  /**
   * Method to add feedback for a particular Drive.
   *
   * @param context           The context
   * @param tripTimestampMs   Timestamp of the trip for which feedback needs to be added
   * @param driveCategory    Is the feedback on what the drive category was, expressed as an
   *                          enumeration
   */
  @AnyThread
  public static void addDriveCategoryFeedback(
      @NonNull final Context context,
      @NonNull final String tripTimestampMs,
      @NonNull final GallevoFeedback.DriveCategory driveCategory) {
    // The task has no callback, so runOnHandler computes the result but the caller never sees it.
    runOnHandler(new OperationTask(null) {
      @Override
      public GallevoOperationResult runOperation() {
        final TripFeedback tripFeedback = new TripFeedback();
        tripFeedback.timestamp = Clock.getTimestamp();
        try {
          // The trip timestamp arrives as a string and must parse as a long, for example
          // "1500000000000". Text such as "abc" returns an error and records nothing.
          tripFeedback.tripTimestamp = Long.parseLong(tripTimestampMs);
        } catch (NumberFormatException e) {
          return GallevoOperationResult.createError(
              GallevoErrorCode.GALLEVO_SDK_ERROR,
              "Invalid driveId: " + tripTimestampMs + ". Feedback ignored");
        }
        applyDriveCategory(tripFeedback, driveCategory);

        final GallevoCore gallevoInstance = GallevoCore.getSetupInstance(context);
        if (gallevoInstance == null) {
          return GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call addDriveCategoryFeedback before setup.");
        } else {
          return gallevoInstance.recordTripFeedback(tripFeedback);
        }
      }
    });
  }

  @VisibleForTesting
  static void applyDriveCategory(
      TripFeedback tripFeedback,
      @NonNull final GallevoFeedback.DriveCategory driveCategory) {
    tripFeedback.falseTrip = false;
    switch (driveCategory) {
      case CAR:
        tripFeedback.transportationMode = TransportationMode.Car;
        break;

      case CAR_DRIVER:
        tripFeedback.travelerMode = TravelerMode.Driver;
        tripFeedback.transportationMode = TransportationMode.Car;
        break;
      case CAR_PASSENGER:
        tripFeedback.travelerMode = TravelerMode.Passenger;
        tripFeedback.transportationMode = TransportationMode.Car;
        break;
      case TRAIN:
        tripFeedback.transportationMode = TransportationMode.Train;
        break;
      case BUS:
        tripFeedback.transportationMode = TransportationMode.Bus;
        break;
      case BICYCLE:
        tripFeedback.transportationMode = TransportationMode.Bicycle;
        break;
      case FOOT:
        tripFeedback.transportationMode = TransportationMode.OnFoot;
        break;
      case MOTORCYCLE:
        tripFeedback.transportationMode = TransportationMode.Motorcycle;
        break;
      case TRANSIT:
        tripFeedback.transportationMode = TransportationMode.Transit;
        break;
      case INVALID:
        tripFeedback.falseTrip = true;
        break;
      case NOT_CAR:
        tripFeedback.transportationMode = TransportationMode.NotCar;
        break;
      case OTHER:
        tripFeedback.transportationMode = TransportationMode.Other;
        break;
      // Every enum constant is handled above. This branch is reached only by a constant added
      // later without a case here.
      default:
        //noinspection ConstantConditions
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Method to add feedback to whether an event with a particular timestamp happened or not.
   *
   * @param context             The context
   * @param tripTimestampMs     Timestamp of the trip for which feedback needs to be added
   * @param eventTimestampMs    Timestamp of the event for which feedback needs to be added
   * @param gallevoEventType   Type of the event for which feedback needs to be added
   * @param isFalseEvent        whether the event was a false event.
   */
  public static void addEventFeedback(@NonNull final Context context,
      @NonNull final String tripTimestampMs,
      final long eventTimestampMs,
      @NonNull final GallevoEventType gallevoEventType,
      final boolean isFalseEvent) {
    // The result goes nowhere, because the task has no callback.
    runOnHandler(new OperationTask(null) {
      @Override
      public GallevoOperationResult runOperation() {
        final EventFeedback eventFeedback = new EventFeedback();
        eventFeedback.timestamp = Clock.getTimestamp();
        try {
          eventFeedback.tripTimestamp = Long.parseLong(tripTimestampMs);
        } catch (NumberFormatException e) {
          return GallevoOperationResult.createError(
              GallevoErrorCode.GALLEVO_SDK_ERROR,
              "Invalid driveId: " + tripTimestampMs + ". Feedback ignored.");
        }
        eventFeedback.eventTimestamp = eventTimestampMs;
        // The caller's flag is stored as given.
        eventFeedback.falseEvent = isFalseEvent;
        // The public event type is translated to the internal type before the feedback reaches the
        // instance.
        eventFeedback.eventType = EventTypeMapper.toInternal(gallevoEventType);

        final GallevoCore gallevoInstance = GallevoCore.getSetupInstance(context);
        if (gallevoInstance == null) {
          return GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call addEventFeedback before setup.");
        } else {
          return gallevoInstance.recordEventFeedback(eventFeedback);
        }
      }
    });
  }

  /**
   * Needs only an instance from getSetupInstance. The mode change itself, including its result,
   * comes from the subclass.
   */
  @AnyThread
  public static void setDriveDetectionMode(final Context context,
      final GallevoDriveDetectionMode driveDetectionMode,
      final GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Override
      public GallevoOperationResult runOperation() {
        final GallevoCore instance = getSetupInstance(context);

        GallevoOperationResult result = null;
        if (instance == null) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call setGallevoDriveDetectionMode before setup.");
          PublicApiUtils.logResultForUser(result);
        } else {
          result = instance.setDetectionMode(context, driveDetectionMode);
        }
        return result;
      }
    });
  }

  /**
   * Starting the period that is already stored returns success and changes nothing: no stop, no
   * mode change and no new Start event.
   */
  @AnyThread
  public static void startInsurancePeriod(final Context context,
      final Period insurancePeriodId,
      @Nullable final GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Nullable
      @Override
      public GallevoOperationResult runOperation() {
        GallevoOperationResult result = null;

        if (!isSdkSetup(context)) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call startInsurancePeriod before setup.");
          PublicApiUtils.logResultForUser(result);
        } else if (getSettingsStoreFor(context).getInsurancePeriod() == insurancePeriodId) {
          result = GallevoOperationResult.createSuccess();
        } else {
          GallevoCore instance = getSetupInstance(context);
          if (instance == null) {
            result = GallevoOperationResult.createError(
                GallevoErrorCode.SDK_NOT_SETUP,
                "Cannot call startInsurancePeriod before setup.");
            PublicApiUtils.logResultForUser(result);
          } else {
            // The order matters. The previous period ends with detection AUTO_OFF. Only Period1
            // switches detection back to AUTO_ON; other periods keep AUTO_OFF. Then the period is
            // persisted, then the start event saved and flushed.
            result = stopInsurancePeriodInternal(context);
            if (!result.isSuccess()) {
              return result;
            }

            // Comparison is by enum identity, so only Period1 re-enables automatic detection.
            if (insurancePeriodId == Period.Period1) {
              result = instance.setDetectionMode(context,
                  GallevoDriveDetectionMode.AUTO_ON);
              if (!result.isSuccess()) {
                return result;
              }
            }

            // The period is persisted before the Start event is saved and flushed, so the stored
            // period already matches when the event is written.
            instance.getSettingsStore().setInsurancePeriod(insurancePeriodId);
            DebugLogger.debugTagged("GallevoImpl",
                "startInsurancePeriod",
                "Starting insurance period with id : " + insurancePeriodId.name());
            instance
                .getDataStore()
                .save(new InsurancePeriodEvent(insurancePeriodId, Clock.getTimestamp(),
                    PeriodEventType.Start));
            instance.getDataStore().flush(true);

            result = GallevoOperationResult.createSuccess();
          }
        }
        return result;
      }
    });
  }

  /**
   * Validates, then combines a period switch with a manual drive start. A repeat call with the
   * same period and the same tracking id (compared after cutting it to 64 characters) succeeds
   * without doing anything.
   */
  @AnyThread
  public static void startDriveWithInsurance(final Context context,
      final String tripTrackingId,
      @NonNull final Period insurancePeriodId,
      @Nullable final GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Nullable
      @Override
      public GallevoOperationResult runOperation() {
        DebugLogger.debugTagged("GallevoImpl",
            "doOnHandler",
            "Calling startDriveWithInsurance%s with %s",
            insurancePeriodId.name(),
            tripTrackingId);

        GallevoOperationResult result = null;
        if (!isSdkSetup(context)) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call startInsurancePeriod before setup.");
          PublicApiUtils.logResultForUser(result);
          return result;
        }

        if (tripTrackingId == null || "".equals(tripTrackingId)) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.INVALID_TRACKING_ID,
              "Tracking id of a drive cannot be null or empty.");
          PublicApiUtils.logResultForUser(result);
          return result;
        }

        if (!PublicApiUtils.isValidInputParameter(tripTrackingId)) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.INVALID_TRACKING_ID,
              "Not a valid tracking id. Please look at " +
                  "Gallevo.isValidInputParameter(String) for list of disallowed characters in " +
                  "tracking id.");
          PublicApiUtils.logResultForUser(result);
          return result;
        }

        final AuthState settingsStore = getSettingsStoreFor(context);

        // The cut copy is used only for the repeat check. For example, two 70-character ids that
        // share their first 64 characters count as the same drive.
        final String truncatedTrackingId = tripTrackingId.substring(
            0,
            Math.min(tripTrackingId.length(), 64));

        if (settingsStore != null &&
            settingsStore.getInsurancePeriod() == insurancePeriodId &&
            truncatedTrackingId.equals(settingsStore.getTrackingId())) {

          result = GallevoOperationResult.createSuccess();
        } else {
          GallevoCore instance = getSetupInstance(context);
          if (instance == null) {
            result = GallevoOperationResult.createError(
                GallevoErrorCode.SDK_NOT_SETUP,
                "Cannot call startInsurancePeriod before setup.");
            PublicApiUtils.logResultForUser(result);
            return result;
          }

          // Unlike startInsurancePeriod, this path never switches detection back on, so detection
          // stays AUTO_OFF from the stop step while the manual drive runs.
          result = stopInsurancePeriodInternal(context);
          if (!result.isSuccess()) {
            return result;
          }

          instance.getSettingsStore().setInsurancePeriod(insurancePeriodId);
          DebugLogger.debugTagged("GallevoImpl",
              "startInsurancePeriod",
              "Starting insurance period with id : " + insurancePeriodId.name());
          instance
              .getDataStore()
              .save(new InsurancePeriodEvent(insurancePeriodId, Clock.getTimestamp(),
                  PeriodEventType.Start));
          instance.getDataStore().flush(true);

          // The instance is fetched again before the drive begins. A setup change during the steps
          // above then yields SDK_NOT_SETUP instead of a call on a cleared instance.
          final GallevoCore driveInstance = getSetupInstance(context);
          if (driveInstance == null) {
            result = GallevoOperationResult.createError(
                GallevoErrorCode.SDK_NOT_SETUP,
                "Cannot call startInsurancePeriod before setup.");
            PublicApiUtils.logResultForUser(result);
            return result;
          }

          result = driveInstance.beginDrive(context, tripTrackingId);

        }

        return result;
      }
    });
  }

  /**
   * A null tracking id is replaced by a fixed internal string, so beginDrive always receives a
   * non-null id.
   */
  @AnyThread
  public static void startDrive(final Context context,
      final @Nullable String tripTrackingId,
      final @Nullable GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Nullable
      @Override
      public GallevoOperationResult runOperation() {
        final String trackingId = (tripTrackingId == null)
            ? "com.gallevo.sdk.internal"
            : tripTrackingId;
        DebugLogger.debugTagged("GallevoImpl", "doOnHandler", "Calling startDrive with %s", trackingId);

        GallevoOperationResult result = null;
        final GallevoCore instance = getSetupInstance(context);
        if (instance == null) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call startDrive before setup.");
          PublicApiUtils.logResultForUser(result);
        } else {
          result = instance.beginDrive(context, trackingId);
        }
        return result;
      }
    });
  }

  /**
   * Only requires an instance. The severity is passed through unchanged to the subclass's
   * mockAccident.
   */
  @AnyThread
  public static void triggerMockAccident(final Context context,
      final GallevoAccidentConfidence severityLevel,
      @Nullable final GallevoOperationCallback callback) {
    runOnHandler(new OperationTask(callback) {
      @Nullable
      @Override
      public GallevoOperationResult runOperation() {
        DebugLogger.debugTagged("GallevoImpl",
            "doOnHandler",
            "Triggering mock accident with %s",
            severityLevel.name());

        GallevoOperationResult result = null;
        final GallevoCore instance = getSetupInstance(context);
        if (instance == null) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot trigger mock accident before setup.");
          PublicApiUtils.logResultForUser(result);
        } else {
          result = instance.mockAccident(context, severityLevel);
        }
        return result;
      }
    });
  }

  /**
   * getState runs on the SDK handler and its result, which may be null, is posted to a handler
   * from createMainHandler. The callback is called with null when the SDK is not set up.
   */
  @AnyThread
  public static void getGallevoState(final Context context,
      final GallevoStateCallback callback) {
    final Handler callbackHandler = PublicApiUtils.createMainHandler();
    HandlerHolder.postToHandler(new Runnable() {
      @Override
      public void run() {
        final GallevoState gallevoState = getState(context);
        callbackHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onComplete(gallevoState);
          }
        });
      }
    });
  }

  @AnyThread
  private static void runOnHandler(@NonNull final OperationTask task) {
    final Handler handler = PublicApiUtils.createMainHandler();
    HandlerHolder.postToHandler(new Runnable() {
      @Override
      public void run() {
        final GallevoOperationResult result = task.runOperation();
        boolean isPosted = handler.post(new Runnable() {
          @Override
          public void run() {
          final GallevoOperationCallback callback = task.callback;
          if (callback != null) {
            // A null callback means the result is computed and then dropped.
            callback.onCompletion(result);
          }
          }
        });

        // Handler.post returns false when its looper is quitting. The result is then lost and only
        // a log line records it.
        if (!isPosted) {
          DebugLogger.debugTagged("GallevoImpl", "run", "Failed to post result to app handler %s",
              handler.getLooper().getThread().getName());
        }
      }
    });
  }

  protected abstract GallevoOperationResult mockAccident(Context context,
      final GallevoAccidentConfidence severityLevel);

  /**
   * Called by the setup reuse path, by stopInsurancePeriodInternal with AUTO_OFF and by
   * startInsurancePeriod with AUTO_ON; callers treat a non-success result as a reason to stop.
   */
  public abstract GallevoOperationResult setDetectionMode(Context context,
      GallevoDriveDetectionMode driveDetectionMode);

  protected abstract GallevoOperationResult recordEventFeedback(EventFeedback feedback);

  protected abstract GallevoOperationResult recordTripFeedback(TripFeedback feedback);

  public abstract void dispatchEvent(int command, DriveState state, String trackingId,
      DriveOptions options);

  public abstract void notifyStatus(Context context, int command);

  @VisibleForTesting
  public abstract void setDriverAttributes(GallevoDriverAttributes gallevoDriverAttributes);

  public abstract void setActiveDrive(ActiveDriveHolder activeDrive);

  /**
   * Called once per full setup, after the internal flag is set and before scheduleWork.
   */
  protected abstract void initialize(final String appId,
      final GallevoConfiguration configuration,
      final String androidId,
      final DeviceInfo deviceInfo);

  /**
   * Final step of stopInsurancePeriodInternal, after detection is off and any tracked drive has
   * stopped.
   */
  protected abstract GallevoOperationResult stopAndSaveInsurancePeriod();

  /**
   * Used to unwind a failed setup, to drop a setup whose configuration changed, and by the public
   * teardown.
   */
  public abstract GallevoOperationResult tearDown(Context context);

  abstract void cleanUp();

  @NonNull
  public abstract AuthState getSettingsStore();

  /**
   * Method to begin/start a drive.
   */
  protected abstract GallevoOperationResult beginDrive(Context appContext, String tripTrackingId);

  /**
   * Method to end/stop an active drive.
   */
  protected abstract GallevoOperationResult stopDrive(Context appContext);

  protected abstract void setSessionId(String sessionId);

  public abstract SettingsManager getSettingsManager();

  public abstract Context getAppContext();

  public abstract TripManager getTripManager();

  public abstract CentralDataStore getDataStore();

  public abstract ConnectivityMonitor getConnectivityMonitor();

  public abstract void startTracking();

  public abstract void stopTracking();

  public abstract void startHighPowerReadyModeIfNeeded();

  @AnyThread
  public abstract ScheduledExecutorService getScheduler();

  public abstract List<String> getOtherDriverIds(String driverId);

  abstract UserActivityManager getActivityTracker();

  abstract NoPowerLocationManager getLocationTracker();

  public abstract EventJsonBuilder getEventStore();

  public abstract ActiveDriveHolder getActiveDrive();

  /**
   * Called after initialize on full setup and again on the reuse path after a successful mode
   * change.
   */
  public abstract void scheduleWork();

  public abstract void resetState();

  /**
   * Generic task which allows posting to handler.
   */
  abstract static class OperationTask {
    /**
     * Read by runOnHandler on the delivery handler after runOperation returns.
     */
    @Nullable
    GallevoOperationCallback callback;

    /**
     * @param callback Callback that receives the result of runOperation, may be null
     */
    private OperationTask(@Nullable GallevoOperationCallback callback) {
      this.callback = callback;
    }

    @Nullable
    public abstract GallevoOperationResult runOperation();
  }

  /**
   * Carries setupInBackgroundThread's outcome; the enclosing task returns only the wrapped result.
   */
  static final class SetupResult {
    GallevoOperationResult result;

    SetupResult(GallevoOperationResult result) {
      this.result = result;
    }
  }

  @AnyThread
  public abstract ActiveDriveInfo getActiveDriveInfo();
}
