/*
 * Stores SDK state as strings in a private SharedPreferences file and keeps a lazily filled
 * in-memory copy of most values. getInstance must be called with a Context first; on its first
 * call it attaches the file, moves listed keys out of the app's default preferences, and converts
 * any JSON SDK config into a Base64 binary form. Most getters check their cached field, fall back
 * to the stored string and parse it, while setters update the field and queue a write with apply.
 * The stored configuration is only returned when the config version is 3, which setConfiguration
 * and onAuthenticationResponse maintain. Instance methods lock the singleton, while the static
 * getInstance and resetCache lock the class.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps SDK state in {@link android.content.SharedPreferences} and caches the
 * values it has already read or written.
 */
public final class AuthState {

    /**
     * The one shared instance, built in the static block below; its prefs field stays null until
     * getInstance receives a Context.
     */
    private static final AuthState instance;

    static {
        instance = new AuthState();
    }

    /**
     * -1 means "not loaded" for these primitive caches, so getConfigVersion and
     * getLastSdkMetricTimestamp read the preference again whenever the field still holds -1,
     * including when -1 itself was stored.
     */
    private int configVersion = -1;
    private long lastSdkMetricTimestamp = -1;

    // Nullable values
    private Long lastAuthenticationSuccessTimestamp;
    /**
     * For the nullable caches, null means "not loaded"; when the preference is also absent the
     * field stays null and each call reads SharedPreferences again.
     */
    private Class<? extends GallevoBroadcastReceiver> appIntentServiceClass;
    /**
     * The raw bytes and their decoded form are cached side by side; setBinarySdkConfigBytes
     * replaces both together, and getBinarySdkConfig decodes from the bytes when only they are
     * loaded.
     */
    private byte[] binarySdkConfigBytes;
    private DetectionSettings binarySdkConfig;
    private Long debugTimestamp;
    private Long feedbackTimestamp;
    private String sessionId;
    private String lastSavedDriverKey;
    private String trackingId;
    private String driverId;
    private Boolean sdkSetupInternally;
    private Boolean sdkSetupExternally;
    private Period insurancePeriod;
    /**
     * appIntentServiceUsable and notificationDisabled have no preference key of their own; they
     * are computed on demand and cleared by setAppIntentServiceClass and
     * setNotificationProviderClass respectively so the next call recomputes them.
     */
    private Boolean appIntentServiceUsable;
    private Boolean notificationDisabled;
    private Class<? extends GallevoNotificationProvider> notificationProviderClass;
    private Long lastUploadJobTimestamp;
    private Boolean partialTripExists;
    private Boolean lastPowerSaverModeStatus;
    private Long lastResetConnectionsTimestamp;
    private Boolean locationPermissionState;
    private Boolean settingsErrors;
    private Boolean settingsWarnings;
    private Integer locationModeState;
    private Boolean cachedMarker;

    /**
     * Set once by getInstance; putPreference and getPreference go through it, so any other member
     * used before getInstance would hit a null reference.
     */
    private SharedPreferences prefs;

    private AuthState() {
    }

    /**
     * Returns the singleton, moving legacy values out of the default shared preferences on first use
     */
    @AnyThread
    public synchronized static AuthState getInstance(Context context) {
        // The null check limits setup to the first call in the process; later calls ignore their
        // Context and return the already attached instance.
        if (instance.prefs == null) {
            SharedPreferences sdkPrefs = context.getSharedPreferences("com.gallevo.sdk._prefs", Context.MODE_PRIVATE);
            // The MIGRATED flag lives in the new file, so the legacy check runs only until it has
            // been set once, whichever branch sets it.
            if (!sdkPrefs.getBoolean(PreferenceKey.MIGRATED.key, false)) {
                SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor newSdkPrefs = sdkPrefs.edit();
                // Legacy data is assumed to exist only when the old configuration key is present;
                // without it, the other listed keys are neither copied nor removed from the
                // default preferences.
                if (!oldPrefs.contains(PreferenceKey.GALLEVO_CONFIGURATION.key)) {
                    // There is nothing to migrate, just set the flag
                    newSdkPrefs.putBoolean(PreferenceKey.MIGRATED.key, true);
                    newSdkPrefs.apply();
                } else {
                    SharedPreferences.Editor oldSdkPrefs = oldPrefs.edit();
                    // Each key in migratedKeys is copied only when it holds a non-null string, but
                    // it is removed from the old file either way.
                    for (PreferenceKey key : migratedKeys) {
                        final String keyPath = key.key;
                        try {
                            // getString throws ClassCastException when the stored value is not a
                            // String; the catch skips that key, and because the remove comes after
                            // the read, such a value stays in the default preferences.
                            final String s = oldPrefs.getString(keyPath, null);
                            if (s != null) {
                                newSdkPrefs.putString(keyPath, s);
                            }
                            oldSdkPrefs.remove(keyPath);
                        } catch (ClassCastException e) {
                            // continue
                        }
                    }
                    // Clear legacy keys
                    for (LegacyPreferenceKey key : LegacyPreferenceKey.values()) {
                        oldSdkPrefs.remove(key.key);
                    }
                    newSdkPrefs.putBoolean(PreferenceKey.MIGRATED.key, true);
                    // The new file's writes, including the flag, are queued before the old file's
                    // removals; both use apply, so the changes are visible in memory at once and
                    // written to disk in the background.
                    newSdkPrefs.apply();
                    oldSdkPrefs.apply();
                }
            }
            // prefs must be assigned before migrateSdkConfig runs, because that method reads
            // instance.prefs and writes through putPreference.
            instance.prefs = sdkPrefs;

            // Not guarded by the MIGRATED flag, so it runs on every first initialisation; its own
            // checks make it return early once the binary config exists.
            migrateSdkConfig();
        }
        return instance;
    }

    /**
     * Converts a stored JSON SDK config into the Base64 binary form. Example: JSON present and
     * binary absent converts it; binary present returns early and leaves any JSON in place;
     * neither present also returns.
     */
    private static void migrateSdkConfig() {
        final SharedPreferences sdkPrefs = instance.prefs;
        final String oldConfigBuilder = "GallevoSharedPreferences";
        final String oldConfigMethod = "migrateSdkConfig";

        final String sdkConfig = sdkPrefs.getString(PreferenceKey.GALLEVO_SDK_CONFIG.key, null);
        final boolean noSdkConfig = sdkPrefs.getString(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG.key, null) == null;
        if (!noSdkConfig || sdkConfig == null) {
            // If we have binary sdk config or no sdk config to begin with, just no-op
            return;
        }

        // When the JSON cannot be parsed the method logs and returns, leaving the JSON key so the
        // conversion is tried again on the next process start.
        final DetectionSettings sdkConfigProto = SdkConfigCodec.fromJson(sdkConfig);
        if (sdkConfigProto == null) {
            DebugLogger.debugTagged(oldConfigBuilder, oldConfigMethod, "Cannot build sdk config from string: " + sdkConfig);
            return;
        }
        // The binary form is written before the JSON key is removed; setBinarySdkConfigBytes also
        // decodes the bytes and updates the log threshold.
        instance.setBinarySdkConfigBytes(SdkConfigCodec.toBinary(sdkConfigProto));
        sdkPrefs.edit().remove(PreferenceKey.GALLEVO_SDK_CONFIG.key).apply();
    }

    /**
     * Clears only the in-memory copies and sentinels; nothing is written, and the next getter
     * reads each value from SharedPreferences again.
     */
    public synchronized static void resetCache() {
        instance.configVersion = -1;
        instance.lastSdkMetricTimestamp = -1;
        instance.lastAuthenticationSuccessTimestamp = null;
        instance.appIntentServiceClass = null;
        instance.binarySdkConfigBytes = null;
        instance.binarySdkConfig = null;
        instance.debugTimestamp = null;
        instance.feedbackTimestamp = null;
        instance.sessionId = null;
        instance.lastSavedDriverKey = null;
        instance.trackingId = null;
        instance.driverId = null;
        instance.sdkSetupInternally = null;
        instance.sdkSetupExternally = null;
        instance.insurancePeriod = null;
        instance.appIntentServiceUsable = null;
        instance.notificationDisabled = null;
        instance.notificationProviderClass = null;
        instance.lastUploadJobTimestamp = null;
        instance.partialTripExists = null;
        instance.lastPowerSaverModeStatus = null;
        instance.lastResetConnectionsTimestamp = null;
        instance.locationModeState = null;
        instance.locationPermissionState = null;
        instance.cachedMarker = null;
        instance.settingsErrors = null;
        instance.settingsWarnings = null;
    }

    /**
     * Empties the cache and then the whole file, using commit so the file is empty when the method
     * returns. The MIGRATED flag is removed too, so the next process start runs the legacy check
     * again, though prefs in this process stays set and getInstance will not rerun it.
     */
    @SuppressLint("ApplySharedPref")
    public synchronized void clear() {
        resetCache();
        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Each call opens its own editor and applies it, so several calls in a row are separate queued
     * writes. Passing null to putString removes the key, which is how the nullable setters clear a
     * value.
     */
    private void putPreference(PreferenceKey key, String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key.key, value);
        editor.apply();
    }

    /**
     * Returns null for a missing key; getString would throw ClassCastException for a non-string
     * value, which this class never writes.
     */
    private String getPreference(PreferenceKey key) {
        return prefs.getString(key.key, null);
    }

    /**
     * Returns null unless the stored version is exactly 3 and the JSON parses. Example: version
     * "2" returns null even if a configuration string is stored.
     */
    @Nullable
    public synchronized GallevoConfiguration getGallevoConfiguration() {
        // Only load the configuration if the stored config version is 3
        final int configVersion = getConfigVersion();
        if (configVersion == -1 || 3 != configVersion) {
            return null;
        }

        final String configuration = getPreference(PreferenceKey.GALLEVO_CONFIGURATION);
        if (null == configuration) {
            return null;
        }

        try {
            // A malformed JSON string is reported through ErrorReporter and the method falls
            // through to return null; the result is not cached, so each call parses the string
            // again.
            return new GallevoConfiguration(new JSONObject(configuration));
        } catch (JSONException e) {
            ErrorReporter.reportError();
        }
        return null;
    }

    /**
     * INSURANCE is translated using the insurance period: Period1 gives AUTO_ON, while any other
     * period, or no stored period, gives AUTO_OFF. Other modes pass through unchanged, and null is
     * returned when no configuration is available.
     */
    @Nullable
    public synchronized GallevoDriveDetectionMode getDriveDetectionMode() {
        final GallevoDriveDetectionMode driveDetectionMode = getDriveDetectionModeOrNull();

        if (driveDetectionMode == GallevoDriveDetectionMode.INSURANCE) {
            return (getInsurancePeriod() == Period.Period1)
                   ? GallevoDriveDetectionMode.AUTO_ON
                   : GallevoDriveDetectionMode.AUTO_OFF;
        }

        return driveDetectionMode;
    }

    /**
     * Builds the ID from the sdkKey inside the binary config, decoded by SdkKeyCodec; the result
     * is null when there is no config or the key decodes to null.
     */
    @Nullable
    public synchronized String getApplicationId() {
        final DetectionSettings binarySdkConfig = getBinarySdkConfig();
        if (binarySdkConfig == null) {
            return null;
        }
        final String sdkKey = binarySdkConfig.sdkKey;
        final UploaderConfig sdkKeyData = SdkKeyCodec.decodeSdkKey(sdkKey);
        return sdkKeyData != null ? sdkKeyData.applicationId : null;
    }

    /**
     * The stored Base64 string is decoded once and the array is cached; android.util.Base64.decode
     * throws IllegalArgumentException for malformed input.
     */
    @Nullable
    public synchronized byte[] getBinarySdkConfigBytes() {
        if (binarySdkConfigBytes == null) {
            final String serializedConfiguration = getPreference(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG);
            if (serializedConfiguration == null) {
                return null;
            }
            binarySdkConfigBytes = Base64.decode(serializedConfiguration, Base64.DEFAULT);
        }
        return binarySdkConfigBytes;
    }

    /**
     * Decoding from bytes also resets the log threshold, so after a process start or resetCache
     * the logging level follows the stored config on first access.
     */
    @Nullable
    public synchronized DetectionSettings getBinarySdkConfig() {
        if (binarySdkConfig == null) {
            final byte[] bytes = getBinarySdkConfigBytes();
            if (bytes == null) {
                return null;
            }
            binarySdkConfig = SdkConfigCodec.fromBinary(bytes);
            updateLogLevel(binarySdkConfig);
        }
        return binarySdkConfig;
    }

    /**
     * Returns a boxed Long but uses -1 instead of null when nothing is stored; a non-numeric
     * stored string makes parseLong throw NumberFormatException.
     */
    public synchronized Long getLastAuthenticationSuccessTimestamp() {
        if (lastAuthenticationSuccessTimestamp == null) {
            String s = getPreference(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP);
            if (s != null) {
                lastAuthenticationSuccessTimestamp = Long.parseLong(s);
            }
        }
        return lastAuthenticationSuccessTimestamp == null ? -1 : lastAuthenticationSuccessTimestamp;
    }

    /**
     * Unlike the authentication timestamp, this getter and getFeedbackTimestamp return null when
     * nothing is stored.
     */
    public synchronized Long getDebugTimestamp() {
        if (debugTimestamp == null) {
            final String s = getPreference(PreferenceKey.DEBUG_TIMESTAMP);
            if (s == null) {
                return null;
            }
            debugTimestamp = Long.parseLong(s);
        }
        return debugTimestamp;
    }

    public synchronized Long getFeedbackTimestamp() {
        if (feedbackTimestamp == null) {
            final String s = getPreference(PreferenceKey.FEEDBACK_TIMESTAMP);
            if (s == null) {
                return null;
            }
            feedbackTimestamp = Long.parseLong(s);
        }
        return feedbackTimestamp;
    }

    /**
     * The unchecked cast below is guarded by the isAssignableFrom test, so only subclasses of
     * GallevoBroadcastReceiver are cached.
     */
    @Nullable
    public synchronized Class<? extends GallevoBroadcastReceiver> getAppIntentServiceClass() {
        if (null == appIntentServiceClass) {
            String s = getPreference(PreferenceKey.APP_INTENT_SERVICE);
            if (null != s) {
                try {
                    Class<GallevoBroadcastReceiver> base = GallevoBroadcastReceiver.class;
                    // The stored class name is resolved through this class's loader. A name that
                    // cannot be found, or is not a GallevoBroadcastReceiver subclass, leaves the
                    // cache null, so the lookup is retried on every call.
                    final Class<?> klass = getClass().getClassLoader().loadClass(s);
                    if (base.isAssignableFrom(klass)) {
                    	appIntentServiceClass = (Class<? extends GallevoBroadcastReceiver>) klass;
                    }
                } catch (ClassNotFoundException e) {
                    // If there is a class not found exception, fail silently
                }
            }
        }
        return appIntentServiceClass;
    }

    /**
     * True when a stored class name resolves, or when no name is stored at all; false only when a
     * name is stored but does not resolve. Example: "com.example.Missing" stored gives false. The
     * result is cached until setAppIntentServiceClass or resetCache clears it.
     */
    public synchronized boolean isAppIntentServiceUsable() {
        if (appIntentServiceUsable == null) {
            appIntentServiceUsable = getAppIntentServiceClass() != null || getPreference(PreferenceKey.APP_INTENT_SERVICE) == null;
        }
        return appIntentServiceUsable;
    }

    /**
     * The stored text is written by setInsurancePeriod using name(), so values written here
     * round-trip to the same constant.
     */
    @Nullable
    public synchronized Period getInsurancePeriod() {
        if (insurancePeriod == null) {
            final String s = getPreference(PreferenceKey.INSURANCE_PERIOD);
            if (s != null) {
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // Period constant.
                insurancePeriod = Period.valueOf(s);
            }
        }
        return insurancePeriod;
    }

    /**
     * The cache is filled but the returned value is read from SharedPreferences again on each
     * call, so the result always matches the stored preference.
     */
    @Nullable
    public synchronized String getSessionId() {
        if (sessionId == null) {
            sessionId = getPreference(PreferenceKey.SESSION_ID);
        }
        return getPreference(PreferenceKey.SESSION_ID);
    }

    /**
     * A stored null and a missing key look the same here, so the field stays null and the lookup
     * repeats.
     */
    @Nullable
    public synchronized String getLastSavedDriverKey() {
        if (lastSavedDriverKey == null) {
            lastSavedDriverKey = getPreference(PreferenceKey.LAST_SAVED_DRIVER_KEY);
        }
        return lastSavedDriverKey;
    }

    @Nullable
    public synchronized String getTrackingId() {
        if (trackingId == null) {
            trackingId = getPreference(PreferenceKey.TRACKING_ID);
        }
        return trackingId;
    }

    /**
     * Uses -1 both as the "not loaded" sentinel and as the result when no timestamp is stored.
     */
    public synchronized long getLastSdkMetricTimestamp() {
        if (lastSdkMetricTimestamp == -1) {
            final String timestamp = getPreference(PreferenceKey.LAST_SDK_METRIC_TIMESTAMP);
            if (timestamp != null) {
                lastSdkMetricTimestamp = Long.parseLong(timestamp);
            }
        }
        return lastSdkMetricTimestamp;
    }

    /**
     * Same pattern as the reset-connections timestamp: a null cache with a -1 result when nothing
     * is stored.
     */
    public synchronized long getLastUploadJobTimestamp() {
        if (lastUploadJobTimestamp == null) {
            final String timestamp = getPreference(PreferenceKey.LAST_UPLOAD_JOB_TIMESTAMP);
            if (timestamp != null) {
                lastUploadJobTimestamp = Long.parseLong(timestamp);
            }
        }
        return lastUploadJobTimestamp == null ? -1 : lastUploadJobTimestamp;
    }

    /**
     * No cache: each call reads and parses the stored string, returning -1 when it is absent;
     * getLastLameDuckWatermarkTimestamp works the same way.
     */
    public synchronized long getLastCleanupJobTimestamp() {
        final String timestamp = getPreference(PreferenceKey.LAST_CLEANUP_JOB_TIMESTAMP);
        if (timestamp != null) {
            return Long.parseLong(timestamp);
        }
        return -1;
    }

    public synchronized long getLastLameDuckWatermarkTimestamp() {
        final String timestamp = getPreference(PreferenceKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP);
        if (timestamp != null) {
            return Long.parseLong(timestamp);
        }
        return -1;
    }

    public synchronized long getLastResetConnectionsTimestamp() {
        if (lastResetConnectionsTimestamp == null) {
            final String timestamp = getPreference(PreferenceKey.LAST_RESET_CONNECTIONS_TIMESTAMP);
            if (timestamp != null) {
                lastResetConnectionsTimestamp = Long.parseLong(timestamp);
            }
        }
        return lastResetConnectionsTimestamp == null ? -1 : lastResetConnectionsTimestamp;
    }

    /**
     * Resolves the stored name through this class's loader like getAppIntentServiceClass; a name
     * that is not found or does not extend GallevoNotificationProvider leaves the cache null, so
     * the lookup is retried on every call.
     */
    @Nullable
    public synchronized Class<? extends GallevoNotificationProvider> getNotificationProviderClass() {
        if (null == notificationProviderClass) {
            String s = getPreference(PreferenceKey.NOTIFICATION_PROVIDER_CLASS);
            if (null != s) {
                try {
                    Class<GallevoNotificationProvider> base = GallevoNotificationProvider.class;
                    final Class<?> klass = getClass().getClassLoader().loadClass(s);
                    if (base.isAssignableFrom(klass)) {
                    	notificationProviderClass = (Class<? extends GallevoNotificationProvider>)klass;
                    }
                } catch (ClassNotFoundException e) {
                    // If there is a class not found exception, fail silently
                }
            }
        }
        return notificationProviderClass;
    }

    /**
     * Checks if the last known state of mobile app has a partial trip
     * @return true if a partial trip exists else false
     */
    @AnyThread
    public synchronized boolean isPartialTripExists() {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other stored
        // text counts as false, and a missing key also yields false.
        if (partialTripExists == null) {
            String s = getPreference(PreferenceKey.PARTIAL_TRIP_EXISTS);
            if (s != null) {
                partialTripExists = Boolean.parseBoolean(s);
            }
        }
        return partialTripExists == null ? false : partialTripExists;
    }

    /**
     * Returns -1 when nothing is stored; a non-integer stored string makes parseInt throw
     * NumberFormatException.
     */
    public synchronized int getLocationModeState() {
        if (locationModeState == null) {
            final String s = getPreference(PreferenceKey.LOCATION_MODE_STATE);
            if (s != null) {
                locationModeState = Integer.parseInt(s);
            }
        }
        return locationModeState == null ? -1 : locationModeState;
    }

    /**
     * Setters of this kind update the cache first and then queue the write, so later reads in this
     * process see the new value even before it reaches disk.
     */
    public synchronized void setLastSdkMetricTimestamp(long timestamp) {
        lastSdkMetricTimestamp = timestamp;
        putPreference(PreferenceKey.LAST_SDK_METRIC_TIMESTAMP, String.valueOf(lastSdkMetricTimestamp));
    }

    /**
     * A null argument removes the stored key, after which getLastAuthenticationSuccessTimestamp
     * reports -1.
     */
    private synchronized void setLastAuthenticationSuccessTimestamp(@Nullable Long lastAuthenticationSuccessTimestamp) {
        if (lastAuthenticationSuccessTimestamp == null) {
            putPreference(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP, null);
        } else {
            putPreference(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP, lastAuthenticationSuccessTimestamp.toString());
        }
        this.lastAuthenticationSuccessTimestamp = lastAuthenticationSuccessTimestamp;
    }

    /**
     * Null removes the key and clears the cache; the feedback timestamp setter below follows the
     * same rule.
     */
    public synchronized void setDebugTimestamp(@Nullable Long debugTimestamp) {
        if (debugTimestamp == null) {
            putPreference(PreferenceKey.DEBUG_TIMESTAMP, null);
        } else {
            putPreference(PreferenceKey.DEBUG_TIMESTAMP, debugTimestamp.toString());
        }
        this.debugTimestamp = debugTimestamp;
    }

    public synchronized void setFeedbackTimestamp(@Nullable Long feedbackTimestamp) {
        if (feedbackTimestamp == null) {
            putPreference(PreferenceKey.FEEDBACK_TIMESTAMP, null);
        } else {
            putPreference(PreferenceKey.FEEDBACK_TIMESTAMP, feedbackTimestamp.toString());
        }
        this.feedbackTimestamp = feedbackTimestamp;
    }

    /**
     * Stores the class's binary name from getName, which loadClass accepts when
     * getAppIntentServiceClass resolves it later. Clearing appIntentServiceUsable forces
     * isAppIntentServiceUsable to recompute against the new value.
     */
    public synchronized void setAppIntentServiceClass(@Nullable Class<? extends GallevoBroadcastReceiver> appIntentServiceClass) {
        this.appIntentServiceClass = appIntentServiceClass;
        putPreference(PreferenceKey.APP_INTENT_SERVICE, appIntentServiceClass == null ? null : appIntentServiceClass.getName());
        appIntentServiceUsable = null;
    }

    /**
     * Clearing notificationDisabled makes isNotificationDisabled recompute on its next call, since
     * its answer depends on whether a provider class resolves.
     */
    public synchronized void setNotificationProviderClass(@Nullable Class<? extends GallevoNotificationProvider> notificationProviderClass) {
        this.notificationProviderClass = notificationProviderClass;
        putPreference(PreferenceKey.NOTIFICATION_PROVIDER_CLASS, notificationProviderClass == null ? null : notificationProviderClass.getName());
        notificationDisabled = null;
    }

    /**
     * Example: a stored "3" is parsed and cached; a missing key returns -1 without caching. A
     * non-integer string makes parseInt throw.
     */
    synchronized private int getConfigVersion() {
        if (configVersion == -1) {
            final String configVersionStr = getPreference(PreferenceKey.GALLEVO_CONFIG_VERSION);
            if (configVersionStr == null) {
                return -1;
            }
            configVersion = Integer.parseInt(configVersionStr);
        }
        return configVersion;
    }

    /**
     * Writes the number as text even for -1, so "-1" is stored rather than the key being removed.
     */
    @VisibleForTesting
    synchronized private void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
        putPreference(PreferenceKey.GALLEVO_CONFIG_VERSION, String.valueOf(configVersion));
    }

    /**
     * Falls back to LogLevel.Info when there is no config or the config has no level. Both callers
     * pass this.binarySdkConfig itself, so the argument and the field read below are the same
     * object.
     */
    private void updateLogLevel(DetectionSettings binarySdkConfig) {
        if (binarySdkConfig != null) {
            final LogLevel logLevel = SdkConfigCodec.getLoggingConfig(this.binarySdkConfig).logLevel;
            DebugLogger.logThreshold = DebugLogger.toAndroidPriority(logLevel == null ? LogLevel.Info : logLevel);
        } else {
            DebugLogger.logThreshold = DebugLogger.toAndroidPriority(LogLevel.Info);
        }
    }

    /**
     * Null removes the stored config and clears both caches; otherwise the bytes are stored as
     * Base64, decoded immediately and cached. The cache keeps the caller's array itself, and
     * getBinarySdkConfigBytes hands out that same array.
     */
    @VisibleForTesting
    private synchronized void setBinarySdkConfigBytes(@Nullable byte[] bytes) {
        if (bytes == null) {
            putPreference(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG, null);
            binarySdkConfig = null;
            binarySdkConfigBytes = null;
        } else {
            // Base64.DEFAULT inserts line breaks into long output, and the matching DEFAULT decode
            // in getBinarySdkConfigBytes accepts them.
            final String serializedConfiguration = Base64.encodeToString(bytes, Base64.DEFAULT);
            putPreference(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG, serializedConfiguration);
            binarySdkConfig = SdkConfigCodec.fromBinary(bytes);
            binarySdkConfigBytes = bytes;
        }
        updateLogLevel(binarySdkConfig);
    }

    public synchronized void setLastUploadJobTimestamp(long timestamp) {
        lastUploadJobTimestamp = timestamp;
        putPreference(PreferenceKey.LAST_UPLOAD_JOB_TIMESTAMP, String.valueOf(timestamp));
    }

    /**
     * These three job timestamps have no cached field; they are written straight to preferences
     * and read back on each call to their getters.
     */
    public synchronized void setLastCleanupJobTimestamp(long timestamp) {
        putPreference(PreferenceKey.LAST_CLEANUP_JOB_TIMESTAMP, String.valueOf(timestamp));
    }

    public synchronized void setLastLameDuckWatermarkTimestamp(long timestamp) {
        putPreference(PreferenceKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP, String.valueOf(timestamp));
    }

    public synchronized void setLastKillSwitchPollerTimestamp(long timestamp) {
        putPreference(PreferenceKey.LAST_KILL_SWITCH_POLLER_TIMESTAMP, String.valueOf(timestamp));
    }

    /**
     * Stores the constant's name so that getInsurancePeriod can restore it with Period.valueOf;
     * null removes the key.
     */
    public synchronized void setInsurancePeriod(@Nullable Period insurancePeriod) {
        this.insurancePeriod = insurancePeriod;
        putPreference(PreferenceKey.INSURANCE_PERIOD, insurancePeriod == null ? null : insurancePeriod.name());
    }

    /**
     * Cached like the tracking ID; a missing key leaves the field null, so the preference is read
     * again on each call.
     */
    @Nullable
    public synchronized String getDriverId() {
        if (driverId == null) {
            driverId = getPreference(PreferenceKey.DRIVER_ID);
        }
        return driverId;
    }

    public synchronized void setLastResetConnectionsTimestamp(long timestamp) {
        this.lastResetConnectionsTimestamp = timestamp;
        putPreference(PreferenceKey.LAST_RESET_CONNECTIONS_TIMESTAMP, String.valueOf(lastResetConnectionsTimestamp));
    }

    /**
     * Stored as "true" or "false", which isSdkSetupInternally parses back with parseBoolean.
     */
    public synchronized void setSdkSetupInternally(boolean sdkSetupInternally) {
        this.sdkSetupInternally = sdkSetupInternally;
        putPreference(PreferenceKey.IS_SDK_SETUP_INTERNALLY, String.valueOf(this.sdkSetupInternally));
    }

    public synchronized void setSdkSetupExternally(boolean sdkSetupExternally) {
        this.sdkSetupExternally = sdkSetupExternally;
        putPreference(PreferenceKey.IS_SDK_SETUP_EXTERNALLY, String.valueOf(this.sdkSetupExternally));
    }

    public synchronized void setSessionId(@Nullable String sessionId) {
        this.sessionId = sessionId;
        putPreference(PreferenceKey.SESSION_ID, sessionId);
    }

    public synchronized void setLastSavedDriverKey(@Nullable String lastSavedDriverKey) {
        this.lastSavedDriverKey = lastSavedDriverKey;
        putPreference(PreferenceKey.LAST_SAVED_DRIVER_KEY, lastSavedDriverKey);
    }

    public synchronized void setTrackingId(@Nullable String trackingId) {
        this.trackingId = trackingId;
        putPreference(PreferenceKey.TRACKING_ID, this.trackingId);
    }

    public synchronized void setDriverId(@Nullable String driverId) {
        this.driverId = driverId;
        putPreference(PreferenceKey.DRIVER_ID, driverId);
    }

    /**
     * The key has no cache; the stored text is written and returned as given, and null removes it.
     */
    public synchronized void setPublicKeyForEncryption(@Nullable String encodedPublicKey) {
        putPreference(PreferenceKey.PUBLIC_KEY_FOR_ENCRYPTION, encodedPublicKey);
    }

    public synchronized void setLocationPermissionState(boolean proceedFurther) {
        locationPermissionState = proceedFurther;
        putPreference(PreferenceKey.LOCATION_PERMISSION_STATE, String.valueOf(proceedFurther));
    }

    public synchronized void setLastPowerSaverModeStatus(boolean isPowerSaverModeEnabled) {
        lastPowerSaverModeStatus = isPowerSaverModeEnabled;
        putPreference(PreferenceKey.LAST_POWER_SAVER_MODE_STATUS, String.valueOf(isPowerSaverModeEnabled));
    }

    /**
     * Here the write is queued before the cache is updated; under the object lock no other
     * synchronized call can observe the gap.
     */
    public synchronized void setSettingsErrors(boolean hasActionableErrors) {
        putPreference(PreferenceKey.SETTINGS_ERRORS, String.valueOf(hasActionableErrors));
        settingsErrors = hasActionableErrors;
    }

    public synchronized void setPartialTripExists(boolean isPartialTripExists) {
        partialTripExists = isPartialTripExists;
        putPreference(PreferenceKey.PARTIAL_TRIP_EXISTS, String.valueOf(isPartialTripExists));
    }

    public synchronized void setSettingsWarnings(boolean hasActionableWarnings) {
        putPreference(PreferenceKey.SETTINGS_WARNINGS, String.valueOf(hasActionableWarnings));
        settingsWarnings = hasActionableWarnings;
    }

    /**
     * Returns false when nothing has been stored, so the value counts as granted only after
     * setLocationPermissionState(true).
     */
    public synchronized boolean isLocationPermissionGranted() {
        if (locationPermissionState == null) {
            String s = getPreference(PreferenceKey.LOCATION_PERMISSION_STATE);
            if (s != null) {
                locationPermissionState = Boolean.parseBoolean(s);
            }
        }
        return locationPermissionState == null ? false : locationPermissionState;
    }

    public synchronized boolean isLastPowerSaverModeOn() {
        if (lastPowerSaverModeStatus == null) {
            String s = getPreference(PreferenceKey.LAST_POWER_SAVER_MODE_STATUS);
            if (s != null) {
                lastPowerSaverModeStatus = Boolean.parseBoolean(s);
            }
        }
        return lastPowerSaverModeStatus == null ? false : lastPowerSaverModeStatus;
    }

    public synchronized boolean hasSettingsErrors() {
        if (settingsErrors == null) {
            String s = getPreference(PreferenceKey.SETTINGS_ERRORS);
            if (s != null) {
                // Boolean.valueOf(String) applies the same rule as parseBoolean: only "true",
                // ignoring case, gives true.
                settingsErrors = Boolean.valueOf(s);
            }
        }
        return settingsErrors == null ? false : settingsErrors;
    }

    public synchronized boolean hasSettingsWarnings() {
        if (settingsWarnings == null) {
            String s = getPreference(PreferenceKey.SETTINGS_WARNINGS);
            if (s != null) {
                settingsWarnings = Boolean.valueOf(s);
            }
        }
        return settingsWarnings == null ? false : settingsWarnings;
    }

    /**
     * The reference comparison with Boolean.TRUE works because autoboxing and parseBoolean produce
     * the canonical Boolean constants; a missing key leaves null and yields false.
     */
    public synchronized boolean isSdkSetupInternally() {
        if (sdkSetupInternally == null) {
            String s = getPreference(PreferenceKey.IS_SDK_SETUP_INTERNALLY);
            if (s != null) {
                sdkSetupInternally = Boolean.parseBoolean(s);
            }
        }
        return sdkSetupInternally == Boolean.TRUE;
    }

    public synchronized boolean isSdkSetupExternally() {
        if (sdkSetupExternally == null) {
            String s = getPreference(PreferenceKey.IS_SDK_SETUP_EXTERNALLY);
            if (s != null) {
                sdkSetupExternally = Boolean.parseBoolean(s);
            }
        }
        return sdkSetupExternally == Boolean.TRUE;
    }

    /**
     * Read from preferences on each call with no cache.
     */
    @Nullable
    public synchronized String getPublicKeyForEncryption() {
        return getPreference(PreferenceKey.PUBLIC_KEY_FOR_ENCRYPTION);
    }

    /**
     * @param context the application context
     * @return true if no notification provider is required or one is configured
     */
    public synchronized boolean isNotificationDisabled(Context context) {
        if (notificationDisabled == null) {
            notificationDisabled = !ManifestConfig.requiresNotificationProvider(context) || getNotificationProviderClass() != null;
        }
        return notificationDisabled;
    }

    /**
     * @return The {@link GallevoDriveDetectionMode} provided by the config.
     */
    @Nullable
    private synchronized GallevoDriveDetectionMode getDriveDetectionModeOrNull() {
        // Null when the stored configuration is missing, unparseable or not at version 3.
        GallevoConfiguration configuration = getGallevoConfiguration();
        if (configuration == null) {
            return null;
        }
        return configuration.getGallevoDriveDetectionMode();
    }

    public synchronized void setLocationModeState(int locationModeState) {
        this.locationModeState = locationModeState;
        putPreference(PreferenceKey.LOCATION_MODE_STATE, String.valueOf(locationModeState));
    }

    /**
     * All three keys must be present; if any one is missing, for example after an activity with a
     * null name was saved, the method returns null. A non-numeric timestamp makes parseLong throw.
     */
    @Nullable
    public synchronized RecognizedActivity getLastActivity() {
        final String activity = getPreference(PreferenceKey.LAST_ACTIVITY);
        final String activityTimestamp = getPreference(PreferenceKey.LAST_ACTIVITY_TIMESTAMP);
        final String activityCreationTimestamp = getPreference(PreferenceKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP);
        if (activity != null && activityTimestamp != null && activityCreationTimestamp != null) {
            final RecognizedActivity recognizedActivity = new RecognizedActivity();
            recognizedActivity.activity = activity;
            recognizedActivity.generatedAtTimestamp = Long.parseLong(activityCreationTimestamp);
            recognizedActivity.timestamp = Long.parseLong(activityTimestamp);
            return recognizedActivity;
        }
        return null;
    }

    /**
     * The three values are queued as separate writes; a null activity string removes
     * LAST_ACTIVITY, which makes getLastActivity return null afterwards.
     */
    public synchronized void setLastActivity(RecognizedActivity recognizedActivity) {
        putPreference(PreferenceKey.LAST_ACTIVITY, recognizedActivity.activity);
        putPreference(PreferenceKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP, String.valueOf(recognizedActivity.generatedAtTimestamp));
        putPreference(PreferenceKey.LAST_ACTIVITY_TIMESTAMP, String.valueOf(recognizedActivity.timestamp));
    }

    /**
     * A null config, or one whose toJson returns null, removes the stored configuration and sets
     * the version to -1; otherwise the JSON text is stored with version 3, so
     * getGallevoConfiguration can return it.
     */
    synchronized public void setConfiguration(GallevoConfiguration config) {
        boolean nullConfig = false;
        JSONObject configJson = null;
        if (null == config) {
            nullConfig = true;
        } else {
            configJson = config.toJson();
            if (null == configJson) {
                nullConfig = true;
            }
        }

        if (nullConfig) {
            putPreference(PreferenceKey.GALLEVO_CONFIGURATION, null);
            setConfigVersion(-1);
        } else {
            String configString = configJson.toString();
            // The full configuration JSON is written to the debug log.
            DebugLogger.debugTagged("GallevoSharedPreferences", "setConfiguration", "Saving config json: %s", configString);
            putPreference(PreferenceKey.GALLEVO_CONFIGURATION, configString);
            // Version 3 is the only value getGallevoConfiguration accepts.
            setConfigVersion(3);
        }
    }

    /**
     * Null wipes the binary config, the config version and the last success time; a non-null
     * response changes state only when it came from the network with status 200. Example: a 401
     * response or a non-network response leaves everything as it was.
     */
    public synchronized void onAuthenticationResponse(@Nullable AuthResponse authResponse) {
        if (null == authResponse) {
            // Wipe out the configuration
            setBinarySdkConfigBytes(null);
            setConfigVersion(-1);
            setLastAuthenticationSuccessTimestamp(null);
        } else {
            if (authResponse.isNetworkResponse && authResponse.statusCode == 200) {
                // Store the binary sdk configuration from the response
                setBinarySdkConfigBytes(authResponse.sdkConfig);
                setConfigVersion(3);
                setLastAuthenticationSuccessTimestamp(Clock.getTimestamp());
            }
        }
    }

    /**
     * Maps each constant to the string used as its key in the file; changing a string leaves
     * existing data under the old key, while renaming a constant alone does not.
     */
    @VisibleForTesting
    enum PreferenceKey {
        SESSION_ID("gallevo_latest_session_id"),
        INSURANCE_PERIOD("gallevo_insurance_period"),
        TRACKING_ID("gallevo_latest_tracking_id"),
        GALLEVO_CONFIGURATION("gallevo_configuration"),
        LAST_AUTHENTICATION_SUCCESS_TIMESTAMP("gallevo_last_authentication_success"),
        GALLEVO_CONFIG_VERSION("gallevo_config_version"),
        APP_INTENT_SERVICE("gallevo_app_intent_service"),
        NOTIFICATION_PROVIDER_CLASS("gallevo_notification_provider"),
        GALLEVO_SDK_CONFIG("gallevo_sdk_config"),
        LAST_SAVED_DRIVER_KEY("last_saved_driver_key"),
        DEBUG_TIMESTAMP("debug_timestamp"),
        FEEDBACK_TIMESTAMP("gallevo_latest_feedback_timestamp"),
        LAST_SDK_METRIC_TIMESTAMP("gallevo_last_sdk_metric_timestamp"),
        /**
         * These keys come from the job types' tags, so changing a tag changes where the matching
         * timestamp is stored.
         */
        LAST_UPLOAD_JOB_TIMESTAMP(JobScheduler.JobType.UPLOAD.getTag()),
        LAST_CLEANUP_JOB_TIMESTAMP(JobScheduler.JobType.CLEANUP.getTag()),
        LAST_LAME_DUCK_WATERMARK_TIMESTAMP(JobScheduler.JobType.LAME_DUCK_WATERMARK.getTag()),
        LAST_KILL_SWITCH_POLLER_TIMESTAMP(JobScheduler.JobType.KILL_SWITCH_POLLER.getTag()),
        LAST_RESET_CONNECTIONS_TIMESTAMP(JobScheduler.JobType.RESET_CONNECTIONS.getTag()),
        MIGRATED("gallevo_migrated"),
        LAST_ACTIVITY("gallevo_last_activity"),
        LAST_ACTIVITY_GENERATED_AT_TIMESTAMP("gallevo_last_activity_generated_at_timestamp"),
        LAST_ACTIVITY_TIMESTAMP("gallevo_last_activity_timestamp"),
        PARTIAL_TRIP_EXISTS("partial_trip_exists"),
        DRIVER_ID("gallevo_driver_id"),
        IS_SDK_SETUP_INTERNALLY("gallevo_is_sdk_setup_internally"),
        IS_SDK_SETUP_EXTERNALLY("gallevo_is_sdk_setup_externally"),
        LOCATION_MODE_STATE("location_mode_state"),
        GOOGLE_PLAY_LOCATION_STATE("google_play_location_state"),
        LOCATION_PERMISSION_STATE("location_settings_state"),
        SEND_LOCATION_SETTING_BROADCAST("send_location_setting_broadcast"),
        LAST_POWER_SAVER_MODE_STATUS("last_power_saver_mode_status"),
        PUBLIC_KEY_FOR_ENCRYPTION("public_key_for_encryption"),
        SETTINGS_ERRORS("settings_errors"),
        SETTINGS_WARNINGS("settings_warnings"),
        GALLEVO_BINARY_SDK_CONFIG("gallevo_binary_sdk_config");

        final String key;

        PreferenceKey(String key) {
            this.key = key;
        }
    }

    /**
     * Keys that migration only deletes from the default preferences; they are never copied into
     * the new file.
     */
    @VisibleForTesting
    enum LegacyPreferenceKey {
        GALLEVO_AUTHENTICATION_RESPONSE("gallevo_authentication_response"),
        APPLICATION_KEY_STRING("gallevo_application_key"),
        USERID("gallevo_latest_userid"),
        BUILD_VERSION("kBuildVersionKey");

        final String key;

        LegacyPreferenceKey(String key) {
            this.key = key;
        }
    }

    /**
     * Declared after the instance field, but the constructor does not use it, and class
     * initialisation finishes both static blocks before getInstance can run.
     */
    private static final EnumSet<PreferenceKey> migratedKeys;

    static {
        // The keys copied during migration; EnumSet iterates them in declaration order.
        migratedKeys = EnumSet.of(
                PreferenceKey.SESSION_ID,
                PreferenceKey.TRACKING_ID,
                PreferenceKey.GALLEVO_CONFIGURATION,
                PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP,
                PreferenceKey.GALLEVO_CONFIG_VERSION,
                PreferenceKey.APP_INTENT_SERVICE,
                PreferenceKey.GALLEVO_SDK_CONFIG,
                PreferenceKey.LAST_SAVED_DRIVER_KEY,
                PreferenceKey.DEBUG_TIMESTAMP,
                PreferenceKey.FEEDBACK_TIMESTAMP
        );
    }
}
