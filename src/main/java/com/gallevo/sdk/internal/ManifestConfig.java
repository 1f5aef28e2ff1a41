package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * SDK settings the app gives as {@code <meta-data>} entries of its {@code <application>}. A
 * missing entry takes the default named on each method.
 */
public final class ManifestConfig {
    private static final String STANDALONE_MODE = "com.gallevo.sdk.standalone_mode";
    private static final String NOTIFICATION_PROVIDER_REQUIRED =
            "com.gallevo.sdk.notification_provider_required";
    private static final String TRIP_SERVICE_ENABLED = "com.gallevo.sdk.trip_service_enabled";
    private static final String UPLOAD_DISABLED = "com.gallevo.sdk.upload_disabled";
    private static final String NETWORK_DISABLED = "com.gallevo.sdk.network_disabled";
    private static final String DEBUG_UPLOAD_DISABLED = "com.gallevo.sdk.debug_upload_disabled";
    private static final String AUTH_PROXY_URL = "com.gallevo.sdk.auth_proxy_url";

    private ManifestConfig() {
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? defaultValue : metaData.getBoolean(key, defaultValue);
    }

    /**
     * Standalone mode runs the SDK with the mock-drive testing library instead of the backend.
     * Default false.
     */
    public static boolean isStandaloneMode(Context context) {
        return getBoolean(context, STANDALONE_MODE, false);
    }

    /**
     * From Android 8.0 the trip service must run in the foreground, so the app has to provide
     * its notifications; earlier versions need a provider only when the app asks for it.
     */
    public static boolean requiresNotificationProvider(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || getBoolean(context, NOTIFICATION_PROVIDER_REQUIRED, false);
    }

    /**
     * Default true. With the trip service disabled, callers waiting for it are never woken.
     */
    public static boolean isTripServiceEnabled(Context context) {
        return getBoolean(context, TRIP_SERVICE_ENABLED, true);
    }

    /**
     * Default false.
     */
    public static boolean isUploadDisabled(Context context) {
        return getBoolean(context, UPLOAD_DISABLED, false);
    }

    /**
     * Keeps the SDK from downloading map data. Default false.
     */
    public static boolean isNetworkDisabled(Context context) {
        return getBoolean(context, NETWORK_DISABLED, false);
    }

    /**
     * Default false.
     */
    public static boolean isDebugUploadDisabled(Context context) {
        return getBoolean(context, DEBUG_UPLOAD_DISABLED, false);
    }

    /**
     * Base URL of the app's proxy for SDK authentication; null (the default) authenticates
     * directly.
     */
    public static String getAuthProxyUrl(Context context) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? null : metaData.getString(AUTH_PROXY_URL);
    }
}
