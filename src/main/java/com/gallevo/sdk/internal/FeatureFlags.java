package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * What the running Android version supports.
 */
public final class FeatureFlags {
    /**
     * The Android version reported with trips and debug data.
     */
    public static final String DEVICE_VERSION = Build.VERSION.RELEASE;

    private FeatureFlags() {
    }

    /**
     * From Android 8.0 an app in the background cannot keep a plain started service, so the core
     * service is not used there.
     */
    public static boolean isServiceDisabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * From Android 8.0 a possible drive already needs the foreground trip service, because the
     * service is started with startForegroundService.
     */
    public static boolean isMaybeInDriveEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Starts the service as a foreground service from Android 8.0, as a plain one before. Returns
     * false when the service does not exist or the system refuses the start.
     */
    public static boolean startServiceSafely(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.startForegroundService(intent) != null;
            }
            return context.startService(intent) != null;
        } catch (RuntimeException e) {
            DebugLogger.error("FeatureFlags", "startServiceSafely",
                    "Unable to start service %s: %s", intent.getComponent(), e.toString());
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runtime permissions exist from Android 6.0.
     */
    public static boolean isPermissionCheckSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Location.getElapsedRealtimeNanos exists from Android 4.2.
     */
    public static boolean isElapsedRealtimeNanosSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Background restriction and location power save mode exist from Android 9.
     */
    public static boolean supportsBackgroundRestriction() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * PowerManager.isPowerSaveMode exists from Android 5.0.
     */
    public static boolean supportsPowerSaveMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * ConnectivityManager.isActiveNetworkMetered exists from Android 4.1.
     */
    public static boolean supportsMeteredNetworkCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Settings.Secure.LOCATION_MODE exists from Android 4.4.
     */
    public static boolean supportsLocationMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * DeadSystemException exists from Android 7.0.
     */
    public static boolean supportsDeadSystemException() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
