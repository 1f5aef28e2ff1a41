/*
 * Watches low-power location broadcasts for a possible trip start when drive detection is AUTO_ON
 * and the configured trip start mode is FallbackNoPowerLocation. Each accepted fix becomes a GPS
 * point and goes into a process-wide SpeedEstimator. The estimator's listener turns each smoothed
 * point into a new GPS and passes it to checkForTripStart. That method feeds a shared
 * DisplacementTracker and counts points with enough estimated speed. On a candidate,
 * reportDisplacement resets both helpers and dispatches MAYBE_IN_DRIVE. This runs directly on the
 * SDK handler thread, or otherwise after the trip service is started and a task is posted there.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.internal.DisplacementTracker;
import com.gallevo.sdk.internal.DriveState;
import com.gallevo.sdk.internal.DriveOptions;
import com.gallevo.sdk.internal.FeatureFlags;
import com.gallevo.sdk.internal.HandlerHolder;
import com.gallevo.sdk.internal.Clock;
import com.gallevo.sdk.internal.DebugLogger;
import com.gallevo.sdk.internal.PostTaskAction;
import com.gallevo.sdk.internal.SdkConfigCodec;
import com.gallevo.sdk.internal.ServiceManager;
import com.gallevo.sdk.internal.SmoothedGpsPoint;
import com.gallevo.sdk.internal.SpeedEstimator;
import com.gallevo.sdk.internal.TripStartDetectionMode;
import com.gallevo.sdk.internal.TripSource;
import com.gallevo.sdk.internal.GallevoCore;
import com.gallevo.sdk.internal.GallevoReceiver;
import com.gallevo.sdk.internal.AuthState;

import java.util.Locale;

/**
 * Broadcast receiver for low power location updates, used to detect a possible trip start from
 * the displacement of the received fixes.
 */
public class NoPowerLocationUpdateReceiver extends GallevoReceiver {
    private static final String TAG = "NoPowerLocationUpdateReceiver";
    // timestamp of the last accepted location fix
    private static long lastFixTime = 0;
    /**
     * Set at the start of handleIntent, before the estimator exists, so the listener always finds
     * it set on the receiver instance that created the estimator; reportDisplacement and the
     * posted task read it.
     */
    Context appContext;
    /**
     * Fix age limit in milliseconds against Clock.getTimestamp: with now at 10000, a fix at 7500
     * is 2500 old and is dropped, while a fix at 8500 is 1500 old and is kept.
     */
    private static final long MAX_FIX_AGE = 2 * 1000;

    /**
     * Both are created lazily and kept for the process: Android makes a new receiver object for
     * each broadcast, and smoothing and displacement must see successive fixes. A reported
     * displacement drops them, so the next detection starts from fresh fixes.
     */
    private static SpeedEstimator speedEstimator;
    private static DisplacementTracker displacementTracker;

    /**
     * Clears the estimator and tracker before dispatching, so the next detection starts from new
     * fixes. It dispatches MAYBE_IN_DRIVE with source NoPowerLocationDisplacement, and once more
     * when isWarmInstall is false. If the SDK is not set up, nothing is cleared or sent.
     */
    final void reportDisplacement() {
        GallevoCore gallevoImpl = GallevoCore.getSetupInstance(appContext);
        if (gallevoImpl != null) {
            speedEstimator = null;
            displacementTracker = null;
            gallevoImpl.dispatchEvent(4, DriveState.MAYBE_IN_DRIVE, null,
                    new DriveOptions(TripSource.NoPowerLocationDisplacement));
            if (!GallevoReceiver.isWarmInstall(appContext)) {
                gallevoImpl.dispatchEvent(4, DriveState.MAYBE_IN_DRIVE, null,
                        new DriveOptions(TripSource.NoPowerLocationDisplacement));
            }
        }
    }

    /**
     * Builds the estimator once and keeps it in the static field. Its listener copies the raw
     * fields and adds the estimated speed and smoothed position, so every estimator update can
     * lead to a trip start check.
     */
    private SpeedEstimator getSpeedEstimator() {
        if (speedEstimator == null) {
            speedEstimator = new SpeedEstimator(new SpeedEstimator.SpeedEstimatorListener() {
                @Override
                public final void onEstimate(SmoothedGpsPoint smoothedGpsPoint,
                                          boolean isInvalidSmoothedGPS) {
                    GPS rawGps = smoothedGpsPoint.gps;
                    GPS.GPSBuilder gpsBuilder = new GPS.GPSBuilder();
                    gpsBuilder.timestamp = rawGps.timestamp;
                    gpsBuilder.altitude = rawGps.altitude;
                    gpsBuilder.latitude = rawGps.latitude;
                    gpsBuilder.longitude = rawGps.longitude;
                    gpsBuilder.course = rawGps.course;
                    gpsBuilder.horizontalAccuracy = rawGps.horizontalAccuracy;
                    gpsBuilder.rawSpeed = rawGps.rawSpeed;
                    gpsBuilder.estimatedSpeed = smoothedGpsPoint.estimatedSpeed;
                    gpsBuilder.smoothedLatitude = smoothedGpsPoint.smoothedLatitude;
                    gpsBuilder.smoothedLongitude = smoothedGpsPoint.smoothedLongitude;
                    GPS gps = gpsBuilder.buildGps();
                    DebugLogger.verbose(TAG, "processEstimatedSpeed",
                            String.format(Locale.US, "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, "
                                            + "smLon=%f, estSpeed=%f",
                                    gps.timestamp, gps.latitude, gps.longitude, gps.rawSpeed,
                                    gps.smoothedLatitude, gps.smoothedLongitude, gps.estimatedSpeed));
                    checkForTripStart(gps);
                }
            });
        }
        return speedEstimator;
    }

    private void handleIntent(Context context, Intent intent) {
        appContext = context.getApplicationContext();
        AuthState prefs = AuthState.getInstance(context);
        // The mode gate comes first, so broadcasts arriving while the fallback is not selected
        // cost no extra parsing.
        if (!shouldUseNoPowerFallback(prefs)) {
            return;
        }
        Bundle bundle = intent.getExtras();
        // The fix comes from the KEY_LOCATION_CHANGED extra; a broadcast without one ends here.
        Location location = (Location) bundle.get(LocationManager.KEY_LOCATION_CHANGED);

        if (location == null) {
            return;
        }

        long gpsFixTimeStamp;
        // When supported, use the timestamp of the location fix instead of
        // the time when the broadcast was received
        if (FeatureFlags.isElapsedRealtimeNanosSupported()) {
            // Nanoseconds since boot are divided by 1,000,000 to give milliseconds, which Clock
            // maps to a timestamp; for example, 5,000,000,000 ns becomes 5000 ms before
            // conversion.
            gpsFixTimeStamp = Clock.elapsedRealtimeToTimestamp(location.getElapsedRealtimeNanos() / 1000000);
            // if the received fix suffers from any of the following errors skip processing it
            long currentTime = Clock.getTimestamp();
            // A fix is dropped if it is older than the last accepted one, lies in the future, or
            // is older than MAX_FIX_AGE. Only a fix that passes all three moves lastFixTime
            // forward, so a late, out-of-order fix is rejected.
            if (gpsFixTimeStamp < lastFixTime) {
                return;
            } else if (gpsFixTimeStamp > currentTime) {
                return;
            } else if ((currentTime - gpsFixTimeStamp) > MAX_FIX_AGE) {
                return;
            } else {
                lastFixTime = gpsFixTimeStamp;
            }
        } else {
            // Without the fix's own time, the receipt time is used and no order or age check is
            // made; lastFixTime is left unchanged.
            gpsFixTimeStamp = Clock.getTimestamp();
        }

        GPS.GPSBuilder gpsBuilder = new GPS.GPSBuilder();
        gpsBuilder.timestamp = gpsFixTimeStamp;
        gpsBuilder.altitude = (int) location.getAltitude();
        gpsBuilder.latitude = location.getLatitude();
        gpsBuilder.longitude = location.getLongitude();
        // Bearing, accuracy and speed are set only when the Location reports them; otherwise they
        // keep the builder's defaults. Bearing and accuracy are truncated to int.
        if (location.hasBearing()) {
            gpsBuilder.course = (int) location.getBearing();
        }
        if (location.hasAccuracy()) {
            gpsBuilder.horizontalAccuracy = (int) location.getAccuracy();
        }
        if (location.hasSpeed()) {
            gpsBuilder.rawSpeed = location.getSpeed();
        }

        GPS gps = gpsBuilder.buildGps();
        // Detection is not done here; it happens inside the estimator listener when this update
        // produces a smoothed point.
        getSpeedEstimator().update(gps);

        DebugLogger.verbose(TAG, "handleIntent", location.toString());
    }

    @Override
    public final void processIntent(Context context, Intent intent) {
        // On a warm install, this entry point ignores location broadcasts entirely.
        if (GallevoReceiver.isWarmInstall(context)) {
            return;
        }

        handleIntent(context, intent);
    }

    @Override
    public final void onIntentReceived(Context context, Intent intent, boolean isOnMainThread) {
        // On the main thread this entry point does nothing; fixes are handled only when it is
        // called off the main thread.
        if (isOnMainThread) {
            return;
        }

        handleIntent(context, intent);
    }

    /**
     * @return Returns true if drive detection mode is AUTO_ON and the trip start detection mode
     * is FallbackNoPowerLocation, in which case this receiver should process the locations
     */

    private static boolean shouldUseNoPowerFallback(AuthState prefs) {
        // check if this receiver should actually process the locations or should ignore them
        final TripStartDetectionMode tripStartDetectionMode = SdkConfigCodec.
                getSettingOrDefault(prefs.getBinarySdkConfig().tripStartDetectionSetting);
        // Both conditions must hold; any other drive detection mode or trip start setting makes
        // the receiver ignore fixes.
        return (prefs.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
                tripStartDetectionMode == TripStartDetectionMode.FallbackNoPowerLocation);
    }

    private void checkForTripStart(GPS gps) {
        if (displacementTracker == null) {
            // After a reset the tracker is rebuilt from the first new point, using that point's
            // timestamp as its start.
            displacementTracker = new DisplacementTracker(gps.timestamp);
        }
        displacementTracker.addPoint(gps);

        boolean isTripStartCandidate = displacementTracker.hasDisplacement();
        if (isTripStartCandidate) {
            // Also check if we got sufficient (more than 2) speed points
            int numPointsWithSpeed = 0;
            isTripStartCandidate = false;
            // Counts buffered points with estimatedSpeed of at least 4.0 and needs a third such
            // point. For example, speeds 5, 3, 6 and 4.5 give counts 1, 1, 2 and 3, so the fourth
            // point makes this a candidate. With only two such points, nothing is reported and the
            // tracker keeps its points.
            for (GPS processedGps : displacementTracker.gpsBuffer.snapshot()) {
                if (processedGps.estimatedSpeed >= 4.0f && ++numPointsWithSpeed > 2) {
                    isTripStartCandidate = true;
                    break;
                }
            }
            if (!isTripStartCandidate) {
                DebugLogger.debugTagged(TAG, "isMaybeTripStart", "Trip not started despite displacement as "
                        + "only %d speed points", numPointsWithSpeed);
            }
        }

        if (isTripStartCandidate) {
            // On the SDK handler thread the report is made at once.
            boolean canHandleInHandlerThread = Looper.myLooper() == HandlerHolder.getLooper();

            if (canHandleInHandlerThread) {
                DebugLogger.debugTagged(TAG, "doTripDetection", "Detected potential auto trip using NoPower"
                        + "Update");
                reportDisplacement();
                return;
            }

            // Off the handler thread, a candidate is acted on only when the trip service is not
            // already running; the service is started with argument 4 and the report is posted to
            // the handler thread.
            if (!ServiceManager.tripServiceRunning) {
                ServiceManager.startTripService(appContext, 4);
                HandlerHolder.postWithContext(appContext, new PostTaskAction() {
                            @Override
                            public final void signal() {
                                // The signal hook starts the trip service again with argument 3
                                // when the SDK is not set up or has no trip manager.
                                GallevoCore gallevoImpl = GallevoCore.getSetupInstance(appContext);
                                if (gallevoImpl == null || gallevoImpl.getTripManager() == null) {
                                    ServiceManager.startTripService(appContext, 3);
                                }
                            }

                            @Override
                            public final void run() {
                                DebugLogger.debugTagged(TAG, "run", "Detected potential auto trip using NoPowerUpdate");
                                reportDisplacement();
                            }
                        }
                );
            }
        }
    }
}
