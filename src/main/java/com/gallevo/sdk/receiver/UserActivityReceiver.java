/*
 * Turns Google activity recognition results into stored activities and possible trip starts. Each
 * result is parsed into a RecognizedActivity and saved as the last activity, then written to the
 * data store on the SDK handler thread. When drive detection is AUTO_ON and recognition is not
 * disabled, parseActivity builds a TripDecision from the current and previous activity and the
 * location mode. handleTripState then broadcasts the activity on a warm install, or marks
 * MAYBE_IN_DRIVE when the decision holds. Off the handler thread, a likely trip starts the trip
 * service before the decision is posted.
 */
package com.gallevo.sdk.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.AnyThread;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.internal.BroadcastSender;
import com.gallevo.sdk.internal.Clock;
import com.gallevo.sdk.internal.ConnectivityMonitor;
import com.gallevo.sdk.internal.DriveState;
import com.gallevo.sdk.internal.DriveOptions;
import com.gallevo.sdk.internal.FeatureFlags;
import com.gallevo.sdk.internal.HandlerHolder;
import com.gallevo.sdk.internal.DebugLogger;
import com.gallevo.sdk.internal.LocationSettings;
import com.gallevo.sdk.internal.PostTaskAction;
import com.gallevo.sdk.internal.SdkConfigCodec;
import com.gallevo.sdk.internal.ServiceManager;
import com.gallevo.sdk.internal.TripStartDetectionMode;
import com.gallevo.sdk.internal.TripSource;
import com.gallevo.sdk.internal.CentralDataStore;
import com.gallevo.sdk.internal.GallevoCore;
import com.gallevo.sdk.internal.GallevoReceiver;
import com.gallevo.sdk.internal.AuthState;

public class UserActivityReceiver extends GallevoReceiver {
    @SuppressLint("InlinedApi")
    private static boolean isHighAccuracyLocationEnabled(Context appContext) {
        // Without fine location permission the mode stays OFF, so only test mode can return true;
        // with permission, only LOCATION_MODE_HIGH_ACCURACY counts.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        if (FeatureFlags.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION")) {
            locationMode = LocationSettings.getLocationMode(appContext);
        }

        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                || ConnectivityMonitor.isTestMode();
    }

    /**
     * @return Returns true if drive detection mode is AUTO_ON and the trip start detection mode
     * is not NoGoogleActivityRecognitionMode
     */
    @AnyThread
    private static boolean isGoogleActivityEnabled(AuthState settingsStore) {
        final TripStartDetectionMode tripStartDetectionMode = SdkConfigCodec.
                getSettingOrDefault(settingsStore.getBinarySdkConfig().tripStartDetectionSetting);
        return (settingsStore.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
                tripStartDetectionMode != TripStartDetectionMode.NoGoogleActivityRecognitionMode);
    }

    @AnyThread
    private void dispatchActivity(final Context appContext, final RecognizedActivity activity) {
        // applyActivity runs directly on the handler thread and is posted from any other thread,
        // so data store writes happen only on the handler thread.
        if (Looper.myLooper() == HandlerHolder.getLooper()) {
            applyActivity(appContext, activity);
        } else {
            HandlerHolder.postWithContext(appContext, new Runnable() {
                @Override
                public final void run() {
                    applyActivity(appContext, activity);
                }
            });
        }
    }

    @SuppressLint("InlinedApi")
    @AnyThread
    private TripDecision parseActivity(final Context context, Intent intent) {
        final AuthState settingsStore = AuthState
                .getInstance(context);
        final ActivityRecognitionResult activityResult = ActivityRecognitionResult.extractResult(intent);
        activityResult.getTime();
        Clock.getElapsedRealtimeNanos();
        final RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(activityResult);
        if (!isGoogleActivityEnabled(settingsStore)) {
            saveActivity(context, activity);
            dispatchActivity(context, activity);
            return new TripDecision(false, null, null, false, false);
        }

        final RecognizedActivity prevActivity = settingsStore.getLastActivity();
        final boolean tripStartCandidate = isInVehicle(activity, prevActivity);

        saveActivity(context, activity);

        // Whether a drive is confirmed depends only on high-accuracy location mode, or test mode,
        // and not on the activity itself.
        final boolean driveConfirmed = isHighAccuracyLocationEnabled(context);
        return new TripDecision(true, prevActivity, activity, tripStartCandidate, driveConfirmed);
    }

    @Override
    public final void processIntent(final Context context, Intent intent) {
        final TripDecision tripDecision = parseActivity(context, intent);
        // An invalid decision means parseActivity has already saved and dispatched the activity,
        // so there is nothing left to do.
        if (!tripDecision.valid) {
            return;
        }

        final boolean canHandleInHandlerThread = Looper.myLooper() == HandlerHolder.getLooper();
        if (canHandleInHandlerThread) {
            handleTripState(context, tripDecision);
            return;
        }

        // Uses the same three conditions that handleTripState needs to mark a drive. The trip
        // service is started first only then; any other decision is simply posted.
        if (tripDecision.tripStartCandidate && !GallevoReceiver.isWarmInstall(context)
                && tripDecision.driveConfirmed) {
            ServiceManager.startTripService(context, 4);
            HandlerHolder.postWithContext(context, new PostTaskAction() {
                        @Override
                        public final void signal() {
                            // The signal hook starts the trip service again with argument 3 when
                            // the SDK is not set up or has no trip manager.
                            GallevoCore gallevoImpl = GallevoCore.getSetupInstance(context);
                            if (gallevoImpl == null || gallevoImpl.getTripManager() == null) {
                                ServiceManager.startTripService(context, 3);
                            }
                        }

                        @Override
                        public final void run() {
                            handleTripState(context, tripDecision);
                        }
                    }
            );
        } else {
            HandlerHolder.postWithContext(context, new Runnable() {
                @Override
                public final void run() {
                    handleTripState(context, tripDecision);
                }
            });
        }
    }

    @Override
    public final void onIntentReceived(Context context, Intent intent, boolean isOnMainThread) {
        final Context appContext = context.getApplicationContext();
        final AuthState settingsStore = AuthState
                .getInstance(appContext);
        final ActivityRecognitionResult activityResult = ActivityRecognitionResult.extractResult(intent);
        activityResult.getTime();
        Clock.getElapsedRealtimeNanos();
        final RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(activityResult);
        if (!isGoogleActivityEnabled(settingsStore)) {
            saveActivity(appContext, activity);
            dispatchActivity(appContext, activity);
            return;
        }

        // On the main thread the activity is saved, broadcast and stored, but no trip check is
        // made; off the main thread the full processIntent path runs with the application context.
        if (isOnMainThread) {
            saveActivity(appContext, activity);
            broadcastActivity(context, activity);
            dispatchActivity(appContext, activity);
        } else {
            processIntent(context.getApplicationContext(), intent);
        }
    }

    // Saves the activity as the last one, unless it is a fully confident tilting reading.
    @AnyThread
    private static void saveActivity(Context appContext, RecognizedActivity activity) {
        if (activity.getTiltingConfidence() != 100) {
            AuthState
                    .getInstance(appContext)
                    .setLastActivity(activity);
        }
    }

    private static void applyActivity(final Context appContext,
                                      final RecognizedActivity activity) {
        // If the SDK is not set up, the activity is not added to the data store; flush(true)
        // follows each save.
        GallevoCore gallevoImpl = GallevoCore.getSetupInstance(appContext);
        if (gallevoImpl == null) {
            return;
        }
        CentralDataStore tripStore = gallevoImpl.getDataStore();
        tripStore.save(activity);
        tripStore.flush(true);
    }

    private void handleTripState(Context context, TripDecision tripDecision) {
        // On a warm install the activity is only broadcast and no trip is marked; in every case it
        // is then stored through dispatchActivity.
        final boolean isWarmInstall = GallevoReceiver.isWarmInstall(context);
        if (isWarmInstall) {
            broadcastActivity(context, tripDecision.activity);
        } else if (tripDecision.driveConfirmed && tripDecision.tripStartCandidate) {
            DebugLogger.debugTagged("UserActivityReceiver", "maybeStartTrip", "Detected potential auto trip");
            markMaybeInDrive(context, tripDecision.previousActivity, tripDecision.activity);
        }
        dispatchActivity(context, tripDecision.activity);
    }

    @AnyThread
    private static boolean isInVehicle(RecognizedActivity activity,
                                       RecognizedActivity prevActivity) {
        // Ignore activities older than 2 minutes.
        long currentTimestamp = Clock.getTimestamp();
        long maxAgeOfActivity = 2 * 60 * 1000;
        // With now at 1,000,000, an activity from 850,000 is 150,000 ms old, over the 120,000
        // limit, so false is returned.
        if (currentTimestamp - activity.generatedAtTimestamp > maxAgeOfActivity) {
            return false;
        }
        int inVehicleConfidence = activity.getInVehicleConfidence();
        // An in-vehicle confidence of 48 or more is enough without the previous reading.
        if (inVehicleConfidence >= 48) {
            return true;
        }

        // The previous activity is only used if it is not newer than this one and less than
        // 5 minutes older.
        if (prevActivity == null
                || prevActivity.generatedAtTimestamp > activity.generatedAtTimestamp
                || (activity.generatedAtTimestamp - prevActivity.generatedAtTimestamp)
                >= 5 * 60_000) {
            return false;
        }

        final int prevVehicleConfidence = prevActivity.getInVehicleConfidence();
        // A previous in-vehicle confidence of -1 rules the combination out.
        if (prevVehicleConfidence == -1) {
            return false;
        }
        // The latest reading is weighted twice.
        int weightedConfidenceSum = (inVehicleConfidence * 2) + prevVehicleConfidence;
        if (weightedConfidenceSum >= 120) {
            return true;
        }

        return false;
    }

    private static void markMaybeInDrive(Context context, RecognizedActivity prevActivity,
                                         RecognizedActivity activity) {
        GallevoCore gallevoImpl = GallevoCore.getSetupInstance(context);
        if (gallevoImpl == null) {
            return;
        }
        // The drive options carry both activities with source GoogleActivity for the
        // MAYBE_IN_DRIVE event.
        DriveOptions driveOptions = new DriveOptions(TripSource.GoogleActivity, prevActivity,
                activity);
        gallevoImpl.dispatchEvent(4, DriveState.MAYBE_IN_DRIVE, null,
                driveOptions);
        // The event is dispatched a second time when the first leaves no trip manager; after that,
        // the activity's time is stored on the trip manager.
        if (gallevoImpl.getTripManager() == null) {
            gallevoImpl.dispatchEvent(4, DriveState.MAYBE_IN_DRIVE, null,
                    driveOptions);
        }
        gallevoImpl.getTripManager().lastActivityTimestamp = activity.generatedAtTimestamp;
    }

    /**
     * @param appContext      : Context
     * @param recognizedActivity: RecognizedActivity received from the google api
     */
    private static void broadcastActivity(Context appContext, RecognizedActivity recognizedActivity) {
        // Sends the activity under the extra key DATA_POINT_EXTRA_KEY with this action through
        // BroadcastSender.
        Intent intent = new Intent("com.gallevo.sdk.RecognizedActivity");
        intent.putExtra("DATA_POINT_EXTRA_KEY", recognizedActivity);
        BroadcastSender.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Returned by parseActivity: valid is false only when activity-based detection is off, and
     * then the other fields are null or false.
     */
    final class TripDecision {

        boolean valid;
        RecognizedActivity previousActivity;
        RecognizedActivity activity;
        boolean tripStartCandidate;
        boolean driveConfirmed;

        TripDecision(boolean valid, RecognizedActivity previousActivity,
                     RecognizedActivity activity, boolean tripStartCandidate,
                     boolean driveConfirmed) {
            this.valid = valid;
            this.previousActivity = previousActivity;
            this.activity = activity;
            this.tripStartCandidate = tripStartCandidate;
            this.driveConfirmed = driveConfirmed;
        }
    }
}
