/*
 * A job that posts a reset step to the shared handler thread and blocks the calling thread until
 * that step signals. The step reapplies activity and location setup through the SDK core when no
 * recent activity is on record, or when NoGoogle mode has no trip manager, and then flushes the
 * data store. runJob returns 0 in every case, including after an interrupt.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.GallevoDriveDetectionMode;

import java.util.concurrent.TimeUnit;

public final class ResetConnectionsTask {
    @VisibleForTesting
    static final long RECENT_ACTIVITY_WINDOW_MS = TimeUnit.MINUTES.toMillis(15);

    private final Object lock = new Object();
    private Context context;

    public ResetConnectionsTask(Context context) {
        this.context = context;
    }

    public final int runJob() {
        DebugLogger
                .debugTagged("ResetConnectionsTask", "runJob", "resetConnectionsTask running");
        // The lock is held while posting and is released only by wait, so signal, which takes the
        // same lock, cannot notify before this thread is waiting.
        synchronized (lock) {
            HandlerHolder.postWithContext(context, new PostTaskAction() {

                @Override public void run() {
                    GallevoCore gallevo =
                            GallevoCore.getSetupInstance(context);
                    // With no set-up core instance, the reset is skipped and nothing is flushed.
                    if (gallevo == null) {
                        return;
                    }
                    DebugLogger
                            .debugTagged("ResetConnectionsTask", "run",
                                    "Reset connections job in progress");
                    // This runs before the flush, so any cleanUp it triggers happens first.
                    ResetConnectionsTask.maybeSetupPendingIntents(gallevo);
                    gallevo.getDataStore().flush(true);
                }

                @Override public void signal() {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            try {
                lock.wait();
            } catch (InterruptedException ignored) {
                // Ignore if interrupted
            }
        }

        // Return success result.
        return 0;
    }

    private static void maybeSetupPendingIntents(GallevoCore gallevo) {
        AuthState settings = gallevo.getSettingsStore();
        // It starts true, so any detection mode other than AUTO_ON ends in cleanUp.
        boolean apply = true;
        if (settings.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {
            TripStartDetectionMode mode =
                    SdkConfigCodec.getSettingOrDefault(settings.getBinarySdkConfig().tripStartDetectionSetting);
            if (mode != TripStartDetectionMode.NoGoogleActivityRecognitionMode) {
                long now = Clock.getTimestamp();
                Record lastActivity = settings.getLastActivity();
                // A record from 20 minutes ago gives 1200000 ms, which is more than 900000, so
                // updates are refreshed. One from 10 minutes ago sets apply to false.
                if (lastActivity == null || (now - lastActivity.timestamp) > RECENT_ACTIVITY_WINDOW_MS) {
                    DebugLogger.debugTagged("ResetConnectionsTask", "maybeSetupPendingIntents",
                            "No recent recognizedActivity, reconnecting");
                    apply = true;
                    gallevo.getActivityTracker().refreshUpdates();
                    if (SdkConfigCodec.getSettingOrDefault(settings.getBinarySdkConfig().tripStartDetectionSetting)
                            == TripStartDetectionMode.FallbackNoPowerLocation) {
                        gallevo.getLocationTracker().stop();
                    }
                } else {
                    apply = false;
                }
            } else if (gallevo.getTripManager() != null) {
                DebugLogger.debugTagged("ResetConnectionsTask", "maybeSetupPendingIntents",
                        "TripManager in already running in NoGoogleActivityRecognitionMode");
                apply = false;
            } else {
                DebugLogger.debugTagged("ResetConnectionsTask", "maybeSetupPendingIntents",
                        "Setting up pending intents to run TripManager in NoGoogleActivityRecognitionMode");
                apply = true;
            }

        }
        if (apply) {
            gallevo.cleanUp();
        }
    }

}
