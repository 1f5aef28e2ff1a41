/*
 * Answers three device power questions. Each answer is false when the matching FeatureFlags check
 * says the platform lacks the feature, so the system service is queried only where it exists.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.VisibleForTesting;

public final class PowerState {

    @VisibleForTesting
    public static Boolean powerSaveOverride;

    @VisibleForTesting
    public static Boolean backgroundRestrictedOverride;

    @SuppressLint("NewApi")
    public static boolean isBackgroundRestricted(Context context) {
        // The && short-circuits, so getSystemService is not called on unsupported platforms.
        return FeatureFlags.supportsBackgroundRestriction() &&
                context.getSystemService(ActivityManager.class).isBackgroundRestricted();
    }

    /**
     * @param context Context to use
     * @return true if powersaving mode is on.
     */
    public static boolean isPowerSaveMode(Context context) {
        return FeatureFlags.supportsPowerSaveMode() &&
                ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                        .isPowerSaveMode();
    }

    /**
     * Returns true if the device is in location power save mode.
     */
    @SuppressLint("NewApi")
    public static boolean isLocationPowerSaveMode(Context context) {
        if (!FeatureFlags.supportsBackgroundRestriction()) {
            return false;
        }
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Any location power-save mode other than NO_CHANGE counts as on, for example
        // LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF.
        return pm.getLocationPowerSaveMode() != PowerManager.LOCATION_MODE_NO_CHANGE;
    }
}
