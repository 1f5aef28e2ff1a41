/*
 * Wraps Google Play services location calls. The main call is a blocking check that the location
 * settings allow high-accuracy requests; there are also helpers that log failed PendingResults and
 * broadcast connection-suspended events. checkHighAccuracyLocationSync connects a GoogleApiClient,
 * asks the Settings API about a high-accuracy LocationRequest and then disconnects. It returns
 * null on success, or an error object for the most specific cause it finds. When hasCachedResult
 * is true, the static cache fields short-circuit that check.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.gallevo.sdk.GooglePlayConnectionError;
import com.gallevo.sdk.GooglePlaySettingsError;
import com.gallevo.sdk.GallevoIssueType;
import com.gallevo.sdk.GallevoSettingError;

import java.util.concurrent.TimeUnit;

public class GooglePlayApiHelper {

    /**
     * When true, checkHighAccuracyLocationSync returns cachedSettingError at once without
     * connecting. Both fields are public and marked for test visibility.
     */
    @VisibleForTesting
    public static boolean hasCachedResult = false;

    @VisibleForTesting
    public static GallevoSettingError cachedSettingError;

    public static GallevoSettingError checkHighAccuracyLocationSync(Context context) {

        if (hasCachedResult) {
            return cachedSettingError;
        }

        // The check blocks for up to two five-second waits, so a main-thread call is reported
        // through ErrorReporter; the check still goes ahead.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            new IllegalStateException(
                    "GooglePlayApiHelper#checkIsHighAccuracyLocationEnabledSync called on main thread");
            ErrorReporter.report();
        }

        GoogleApiClient gClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();

        ConnectionResult connectionResult = gClient.blockingConnect(5, TimeUnit.SECONDS);

        // A failed or timed-out connection returns GooglePlayConnectionError wrapping the
        // connection result. The client is disconnected first.
        if (!connectionResult.isSuccess() || !gClient.isConnected()) {
            DebugLogger.debugTagged(
                    "GooglePlayApiHelper",
                    "checkIsHighAccuracyLocationEnabledSync",
                    GooglePlayApiHelper.class + ":Play services connection failed - " + connectionResult.getErrorCode()
            );
            gClient.disconnect();
            return new GooglePlayConnectionError(connectionResult);
        }

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        LocationSettingsResult result =
                LocationServices.SettingsApi.checkLocationSettings(
                        gClient, builder.build()
                ).await(5, TimeUnit.SECONDS);
        // The client is needed only for this one check.
        gClient.disconnect();

        if (!result.getStatus().isSuccess()) {

            // For status 8502, the method looks for a finer cause in this order. Wi-Fi off with
            // scanning unavailable gives WIFI_SCANNING_DISABLED; otherwise, a location mode other
            // than high accuracy gives LOCATION_SETTINGS_ERROR. If neither applies, or for any
            // other failed status, the result is wrapped in GooglePlaySettingsError.
            if (result.getStatus().getStatusCode() == 8502) {
                if (!NetworkState.isWifiEnabledSafe(context)) {
                    // Without the Wi-Fi state permission, scanning is treated as disabled
                    boolean scanningDisabled;
                    if (FeatureFlags.isPermissionCheckSupported()
                            && FeatureFlags.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        scanningDisabled = !wifiManager.isScanAlwaysAvailable();
                    } else {
                        scanningDisabled = true;
                    }
                    if (scanningDisabled) {
                        return new GallevoSettingError(GallevoIssueType.WIFI_SCANNING_DISABLED);
                    }
                }
                if (LocationSettings.getLocationMode(context) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    return new GallevoSettingError(GallevoIssueType.LOCATION_SETTINGS_ERROR);
                }
            }
            return new GooglePlaySettingsError(result);
        }

        // null means the settings already satisfy a high-accuracy request.
        return null;
    }

    /**
     * Successful statuses are ignored. Each failure is logged as "Failed: operation -> status code
     * name" and reported through ErrorReporter.
     */
    public static void logOnFailure(PendingResult<Status> pendingResult, final String operation) {
        pendingResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (!status.isSuccess()) {
                    final String errorMessage = "Failed: " + operation + " -> " + CommonStatusCodes.getStatusCodeString(status.getStatusCode());
                    DebugLogger.debugTagged("GooglePlayApiHelper", "onResult", errorMessage);
                    new IllegalStateException(errorMessage);
                    ErrorReporter.report();
                }
            }
        });
    }

    public static void handleConnectionSuspended(
            final Context context,
            final String clientType,
            final long connectedSince,
            final int causeCode) {

        // The label only feeds the log line. Unknown cause codes keep "Not connected", and the
        // broadcast intent carries the raw causeCode.
        String cause = "Not connected";

        if (causeCode == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            cause = "Network lost";
        }
        if (causeCode == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            cause = "Service Disconnected";
        }

        Intent intent = ConnectionEvents.create(causeCode, connectedSince, clientType);

        BroadcastSender.getInstance(context).sendBroadcast(intent);
        DebugLogger.debugTagged("GooglePlayApiHelper", "handleOnConnectionSuspended", "Connection suspended in %s, cause: %s", clientType, cause);
    }
}
