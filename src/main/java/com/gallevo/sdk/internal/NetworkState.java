package com.gallevo.sdk.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.DeadSystemException;
import android.support.annotation.NonNull;

/**
 * Class to monitor network state.
 */
public final class NetworkState {
    /**
     * This is only intended to be called from the method implementation below. Use
     * {@link #isWifiEnabledSafe(android.content.Context)} instead.
     */
    private static boolean queryWifiEnabled(Context context) {
        // The service is looked up on the application context, and the result is cast without a
        // null check.
        return ((WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)))
                .isWifiEnabled();
    }

    /**
     * {@code true} if the wifi is enabled, or {@code true} if we don't have permission to access
     * wifi info.
     */
    public static boolean isWifiEnabledSafe(Context context) {
        if (!FeatureFlags.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            // Assume that the user has wifi enabled if we don't have permission to find out.
            return true;
        }
        // The catch is used only where this flag reports DeadSystemException support; otherwise
        // the query is called directly.
        if (FeatureFlags.supportsDeadSystemException()) {
            try {
                return queryWifiEnabled(context);
            } catch (Exception e) {
                // Only a DeadSystemException is swallowed; anything else is rethrown.
                if (e.getClass() == DeadSystemException.class) {
                    // A dead system service is reported as wifi off.
                    return false;
                }
                // The try body throws no checked exceptions, so this rethrow needs no throws
                // clause.
                throw e;
            }
        }
        return queryWifiEnabled(context);
    }

    /**
     * Checks if device is connected to any network.
     *
     * @param context Context to use.
     * @return True if the device is connected to network, false otherwise.
     */
    public static boolean isConnected(Context context) {
        // No active network, or one that is not yet connected, counts as disconnected.
        ConnectivityManager connectivity = getConnectivityManager(context);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Checks if device is on unmetered connection.
     *
     * @param context Context to use.
     * @return True if device is connected to unmetered connection, false otherwise.
     */
    public static boolean isUnmeteredConnection(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        // Where supported, the system's own metered flag decides.
        if (FeatureFlags.supportsMeteredNetworkCheck()) {
            return !manager.isActiveNetworkMetered();
        }
        // Otherwise only connected wifi, ethernet or WiMAX counts as unmetered; any other type, or
        // no active network, gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI ||
                    type == ConnectivityManager.TYPE_ETHERNET ||
                    type == ConnectivityManager.TYPE_WIMAX) {
                return info.isConnected();
            }
        }
        return false;
    }

    @NonNull
    private static ConnectivityManager getConnectivityManager(Context context) {
        Context appContext = context.getApplicationContext();
        return (ConnectivityManager) (appContext.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * This nested Manifest shadows android.Manifest inside this class and holds only
     * ACCESS_WIFI_STATE.
     */
    private static final class Manifest {
        private static final class permission {
            private static final String ACCESS_WIFI_STATE = android.Manifest.permission.ACCESS_WIFI_STATE;
        }
    }
}
