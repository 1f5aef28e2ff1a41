/*
 * Handles Android's notice that this app was updated: onReceive keeps the broadcast open with
 * goAsync and moves the work to the SDK handler thread, which finishes the pending result through
 * the task's signal hook. On that thread the stored settings are checked in order, and the SDK is
 * torn down on the first failed check. If SdkConfigCodec.isVerboseEnabled is false, the trip
 * service is started and the config is fetched again on the SDK scheduler. The result is posted
 * back to the handler thread, which reschedules work. Otherwise work is rescheduled at once.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.internal.AuthResponse;
import com.gallevo.sdk.internal.HandlerHolder;
import com.gallevo.sdk.internal.DebugLogger;
import com.gallevo.sdk.internal.PostTaskAction;
import com.gallevo.sdk.internal.PublicApiUtils;
import com.gallevo.sdk.internal.SdkConfigCodec;
import com.gallevo.sdk.internal.ServiceManager;
import com.gallevo.sdk.internal.GallevoCore;
import com.gallevo.sdk.internal.AuthState;

import java.util.concurrent.TimeUnit;

public class GallevoPackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "GallevoPackageReplacedReceiver";

    public GallevoPackageReplacedReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only ACTION_MY_PACKAGE_REPLACED is handled; a null intent or any other action returns
        // before goAsync, so no pending result is left open.
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        // goAsync lets onReceive return while the work runs elsewhere; the result is finished only
        // in signal below, so the broadcast stays open until that hook is invoked.
        final PendingResult result = goAsync();
        DebugLogger.debugTagged(TAG, "onReceive", "Received package updated intent");
        HandlerHolder.postWithContext(context, new PostTaskAction() {
            @Override
            public final void signal() {
                result.finish();
            }

            @Override
            public final void run() {
                checkSdkConfigSchemaVersionAndSetupConnections(context);
            }
        });
    }

    private void checkSdkConfigSchemaVersionAndSetupConnections(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        // A null setup instance means the SDK is not set up, so there are no settings to check or
        // connections to restore.
        GallevoCore gallevoImpl = GallevoCore.getSetupInstance(applicationContext);
        if (gallevoImpl == null) {
            return;
        }

        final AuthState settingsStore = gallevoImpl.getSettingsStore();
        // Each failed check tears the SDK down and returns, so the schema check and the work
        // scheduling below run only after both checks pass.
        if (!settingsStore.isAppIntentServiceUsable()) {
            DebugLogger.error(TAG, "checkSdkConfigSchemaVersionAndSetupConnections",
                    "Unable to instantiate GallevoBroadcastReceiver class. Tearing down the sdk.");
            gallevoImpl.tearDown(context);
            return;
        }

        if (!settingsStore.isNotificationDisabled(context)) {
            DebugLogger.error(TAG, "checkSdkConfigSchemaVersionAndSetupConnections",
                    "Unable to instantiate GallevoNotificationProvider class. Tearing down the sdk.");
            gallevoImpl.tearDown(context);
            return;
        }

        // When isVerboseEnabled is false for the stored settings, the trip service is started with
        // argument 4 and the config is fetched again; otherwise scheduleWork runs right away on
        // this thread.
        if (!SdkConfigCodec.isVerboseEnabled(settingsStore)) {
            DebugLogger.debugTagged(TAG, "checkSdkConfigSchemaVersionAndSetupConnections",
                    "SdkConfig schema version invalid, starting trip service");
            ServiceManager.startTripService(context, 4);
            // A delay of 0 seconds runs the fetch as soon as the scheduler can, keeping the
            // authenticate call off the handler thread.
            gallevoImpl.getScheduler().schedule(new Runnable() {
                @Override
                public final void run() {
                    // Fetch the sdk config again; tear down the sdk if that fails
                    AuthState preferences =
                            AuthState.getInstance(applicationContext);
                    String deviceId = PublicApiUtils.getAndroidId(applicationContext);
                    AuthResponse authResponse = AuthResponse.authenticate(applicationContext, preferences,
                            preferences.getGallevoConfiguration(), deviceId);
                    // Only a non-null response with status 200 counts as success; a null response
                    // or any other status tears the SDK down with no callback.
                    if (authResponse != null && authResponse.statusCode == 200) {
                        DebugLogger.debugTagged("PublicAPIUtility", "handleSdkConfigSchemaVersionChange",
                                "Sdk config fetched. Setting auth response");
                        preferences.onAuthenticationResponse(authResponse);
                    } else {
                        DebugLogger.error("PublicAPIUtility", "handleSdkConfigSchemaVersionChange",
                                "Couldn't fetch sdk config. Tearing down the sdk.");
                        GallevoCore.teardown(applicationContext, (GallevoOperationCallback) null);
                    }

                    // Runs after both success and teardown, going back to the handler thread to
                    // reschedule work and to start the trip service with argument 3 when no trip
                    // manager exists.
                    HandlerHolder.postWithContext(
                            applicationContext,
                            new Runnable() {
                                @Override
                                public final void run() {
                                    GallevoCore gallevoImpl = GallevoCore
                                            .getSetupInstance(applicationContext);
                                    gallevoImpl.scheduleWork();
                                    if (gallevoImpl.getTripManager() == null) {
                                        ServiceManager.startTripService(applicationContext, 3);
                                    }
                                }
                            });
                }
            }, 0, TimeUnit.SECONDS);
        } else {
            gallevoImpl.scheduleWork();
        }
    }
}
