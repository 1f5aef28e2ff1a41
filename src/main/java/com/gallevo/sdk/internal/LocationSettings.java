package com.gallevo.sdk.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

/**
 * LocationSettings are the settings that affect how location is produced on the system.
 * Note that these settings affect location and not the users ability to use location.
 */
public final class LocationSettings {
    @VisibleForTesting
    public static Integer locationModeOverride;

    @VisibleForTesting
    public static Boolean fineLocationOverride;

    /**
     * Provides the location mode, location provider enabled or disabled.
     * The value would be one of Settings.Secure.LOCATION_MODE_<FOO>
     */
    @SuppressLint("InlinedApi")
    public static int getLocationMode(Context context) {
        // Stays LOCATION_MODE_OFF when the setting is missing or the provider list is empty or
        // names neither provider.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        if (FeatureFlags.supportsLocationMode()) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // Ignore exception.
            }
        } else {
            // Where LOCATION_MODE is not supported, the mode is derived from the allowed-providers
            // string.
            String providerConfig = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(providerConfig)) {
                // Matching is by substring. Both gps and network give high accuracy, gps alone
                // gives sensors only, and network alone gives battery saving.
                if (providerConfig.contains(LocationManager.GPS_PROVIDER) &&
                        providerConfig.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                } else if (providerConfig.contains(LocationManager.GPS_PROVIDER)) {
                    locationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                } else if (providerConfig.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
                }
            }
        }
        return locationMode;
    }

    public static boolean hasFineLocationPermission(Context context) {
        // Only fine location counts; coarse permission alone yields false.
        return FeatureFlags.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
