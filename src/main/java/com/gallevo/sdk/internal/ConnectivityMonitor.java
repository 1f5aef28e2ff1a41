package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.VisibleForTesting;

/**
 * Watches system callbacks about device state and propagates them
 * to the SDK.
 */
public final class ConnectivityMonitor {

    /**
     * Test flag that makes location always available
     */
    @VisibleForTesting
    private static boolean testMode;

    private SettingsManager stateCallback;
    public AuthState settings;

    private boolean lastWifiEnabled;

    public ConnectivityMonitor(Context context,
                               AuthState settings,
                               SettingsManager stateCallback) {
        lastWifiEnabled = NetworkState.isWifiEnabledSafe(context);
        this.settings = settings;
        this.stateCallback = stateCallback;
    }

    /**
     * Returns if test mode for location is enabled or not
     * @return true iff test mode is turned on
     */
    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * Checks the fine location permission and that the location mode is high accuracy
     *
     * @return a boolean indicating if location is available
     */
    @SuppressLint("inlinedApi")
    public static boolean isLocationAvailable(final Context context) {
        if (testMode) {
            // Test mode treats location as available
            return true;
        }
        if (!LocationSettings.hasFineLocationPermission(context)) {
            return false;
        }
        // Any location mode other than high accuracy counts as unavailable, even when permission
        // is granted.
        return LocationSettings.getLocationMode(context) ==
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }

    public final void onLocationSettingChanged(final Context context) {
        boolean wifiEnabled = NetworkState.isWifiEnabledSafe(context);
        // Listeners are notified only when the value actually changes.
        if (lastWifiEnabled == wifiEnabled) {
            return;
        }
        lastWifiEnabled = wifiEnabled;
        stateCallback.notifyStateChanged(context, null);
    }

    public final void onLocationModeChanged(Context context) {
        int newLocationMode = LocationSettings.getLocationMode(context);
        // The stored mode is written only on change, but listeners are notified on every call.
        if (settings.getLocationModeState() != newLocationMode) {
            settings.setLocationModeState(newLocationMode);
        }
        stateCallback.notifyStateChanged(context, null);
    }

    public final void onDeviceStateChanged(Context context) {
        boolean hasFineLocation = LocationSettings.hasFineLocationPermission(context);
        // Tracking starts only on a change to granted; a revocation just stores the new state.
        if (settings.isLocationPermissionGranted() != hasFineLocation) {
            settings.setLocationPermissionState(hasFineLocation);
            if (settings.isLocationPermissionGranted()) {
                GallevoCore.getSetupInstance(context).startTracking();
            }
        }
        // Listeners are notified on every call, whether or not the permission changed.
        stateCallback.notifyStateChanged(context, null);
    }
}
