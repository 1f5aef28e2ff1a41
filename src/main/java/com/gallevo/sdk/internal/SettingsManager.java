/*
 * Each check runs off the main thread in two steps: readSettings builds the error and warning
 * lists, then onSettingsRead compares the presence of errors, the presence of warnings and the
 * power saver flag with the values kept in AuthState. It stores the new values and, only when one
 * of the three differs, queues a settings event and broadcasts. Back on the main thread,
 * onPostExecute clears pendingTask and calls the callback. initialize registers the location
 * broadcast receiver once, then runs a first check. fetchSettings and notifyStateChanged both
 * start the same check.
 */
package com.gallevo.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.gallevo.sdk.GallevoIssueType;
import com.gallevo.sdk.GallevoSettingError;
import com.gallevo.sdk.GallevoSettingWarning;
import com.gallevo.sdk.GallevoSettings;
import com.gallevo.sdk.GallevoSettingsCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Works out the device settings that affect drive detection (location permission and mode,
 * power saving, background restriction). The check blocks, so it runs as an AsyncTask on the
 * SDK executor. When the errors or warnings change, the app's receiver gets the settings
 * intent.
 */
public final class SettingsManager {
    /**
     * Holds the last seen error, warning and power saver flags, which onSettingsRead uses to
     * detect a change.
     */
    private final AuthState settings;
    /**
     * When null, a change still broadcasts but no settings event is queued.
     */
    @Nullable
    private final EventJsonBuilder eventStore;
    /**
     * When null or shut down, checks run on AsyncTask.THREAD_POOL_EXECUTOR instead.
     */
    @Nullable
    private final ScheduledExecutorService executor;

    /**
     * The settings check in flight; teardown cancels it.
     */
    public AsyncTask pendingTask;

    /**
     * Created and registered only on the first initialize call, so calling initialize again does
     * not register a second receiver.
     */
    private BroadcastReceiver locationReceiver;

    public SettingsManager(AuthState settings, @Nullable EventJsonBuilder eventStore,
                        @Nullable ScheduledExecutorService executor) {
        this.settings = settings;
        this.eventStore = eventStore;
        this.executor = executor;
    }

    /**
     * Starts listening for the SDK's location settings and permission broadcasts, which are
     * passed to the connectivity monitor, then checks the settings once.
     */
    public void initialize(Context context, @Nullable GallevoSettingsCallback callback) {
        final Context appContext = context.getApplicationContext();
        if (locationReceiver == null) {
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // The instance is looked up when the broadcast arrives, so broadcasts are
                    // dropped while no instance or no connectivity monitor exists.
                    final GallevoCore instance = GallevoCore.getInstance();
                    final ConnectivityMonitor monitor =
                            instance == null ? null : instance.getConnectivityMonitor();
                    if (monitor == null) {
                        return;
                    }
                    // The filter holds two actions, so anything other than LOCATION_SETTINGS here
                    // is LOCATION_PERMISSION.
                    if ("com.gallevo.sdk.LOCATION_SETTINGS".equals(intent.getAction())) {
                        monitor.onLocationModeChanged(appContext);
                    } else {
                        monitor.onDeviceStateChanged(appContext);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gallevo.sdk.LOCATION_SETTINGS");
            filter.addAction("com.gallevo.sdk.LOCATION_PERMISSION");
            BroadcastSender.getInstance(appContext).register(locationReceiver, filter);
        }
        // The first check may have a null callback, in which case the result only updates the
        // stored flags.
        notifyStateChanged(appContext, callback);
    }

    /**
     * Checks the settings and hands them to the callback.
     */
    public void fetchSettings(Context context, GallevoSettingsCallback callback) {
        startCheck(context.getApplicationContext(), callback);
    }

    /**
     * Checks the settings again after a device state change; the callback may be null.
     */
    public void notifyStateChanged(Context context, @Nullable GallevoSettingsCallback callback) {
        startCheck(context.getApplicationContext(), callback);
    }

    private void startCheck(final Context appContext,
                            @Nullable final GallevoSettingsCallback callback) {
        final AsyncTask<Void, Void, GallevoSettings> task =
                new AsyncTask<Void, Void, GallevoSettings>() {
                    @Override
                    protected GallevoSettings doInBackground(Void... voids) {
                        GallevoSettings gallevoSettings = readSettings(appContext);
                        onSettingsRead(appContext, gallevoSettings);
                        return gallevoSettings;
                    }

                    @Override
                    protected void onPostExecute(GallevoSettings gallevoSettings) {
                        // A newer check may have replaced pendingTask in the meantime, so only the
                        // task that is still current clears it.
                        if (pendingTask == this) {
                            pendingTask = null;
                        }
                        if (callback != null) {
                            callback.onComplete(gallevoSettings);
                        }
                    }
                };
        // Each call overwrites pendingTask, so an earlier check still running goes on but is no
        // longer tracked.
        pendingTask = task;
        final Executor taskExecutor = (executor == null || executor.isShutdown())
                ? AsyncTask.THREAD_POOL_EXECUTOR : executor;
        task.executeOnExecutor(taskExecutor);
    }

    private static GallevoSettings readSettings(Context context) {
        List<GallevoSettingError> errors = new ArrayList<GallevoSettingError>();
        List<GallevoSettingWarning> warnings = new ArrayList<GallevoSettingWarning>();

        // Without fine location permission the high-accuracy check is skipped, so this step adds
        // at most one location error.
        if (!LocationSettings.hasFineLocationPermission(context)) {
            errors.add(new GallevoSettingError(GallevoIssueType.LOCATION_PERMISSION_DENIED));
        } else {
            GallevoSettingError locationError =
                    GooglePlayApiHelper.checkHighAccuracyLocationSync(context);
            if (locationError != null) {
                errors.add(locationError);
            }
        }

        if (PowerState.isBackgroundRestricted(context)) {
            errors.add(new GallevoSettingError(GallevoIssueType.BACKGROUND_RESTRICTION_ENABLED));
        }

        // Power saving that also throttles location keeps drives from being detected; otherwise
        // it only makes detection less reliable.
        if (PowerState.isPowerSaveMode(context)) {
            if (PowerState.isLocationPowerSaveMode(context)) {
                errors.add(new GallevoSettingError(GallevoIssueType.POWER_SAVER_MODE_ENABLED));
            } else {
                warnings.add(new GallevoSettingWarning(GallevoIssueType.POWER_SAVER_MODE_ENABLED));
            }
        }
        return new GallevoSettings(errors, warnings);
    }

    private void onSettingsRead(Context context, GallevoSettings gallevoSettings) {
        SettingsUtil.logSettings(gallevoSettings);

        // Only whether issues are present is compared. For example, a permission error replaced by
        // a location mode error leaves hasErrors true on both sides and counts as no change.
        final boolean hasErrors = !gallevoSettings.errors.isEmpty();
        final boolean hasWarnings = !gallevoSettings.warnings.isEmpty();
        // Power saver mode is read again here, separately from readSettings, for the stored
        // status.
        final boolean powerSaveMode = PowerState.isPowerSaveMode(context);
        final boolean changed = settings.hasSettingsErrors() != hasErrors
                || settings.hasSettingsWarnings() != hasWarnings
                || settings.isLastPowerSaverModeOn() != powerSaveMode;
        // The flags are stored on every check, whether or not anything changed.
        settings.setSettingsErrors(hasErrors);
        settings.setSettingsWarnings(hasWarnings);
        settings.setLastPowerSaverModeStatus(powerSaveMode);

        if (changed) {
            if (eventStore != null) {
                // One timestamp is passed for both time arguments of the base JSON.
                final long timestamp = Clock.getTimestamp();
                eventStore.enqueueEvent("GallevoSettings",
                        EventJsonBuilder.buildBaseJson(settings, timestamp, timestamp),
                        SettingsUtil.settingsToJson(gallevoSettings));
            }
            // The broadcast does not depend on eventStore being present.
            Broadcaster.send(context, new Intent(DriveIntents.SETTINGS_INTENT));
        }
    }
}
