/*
 * Tags delayed work with a hash of the driver id current at posting time, and runs that work only
 * if the same driver is still current at dispatch. The work runs through a handler built by
 * createHandler. The shared appContext is set by the first postDelayedForDriver call; until then
 * getCurrentDriverId yields null and those handlers skip every message. postToMainThread stands
 * apart from this flow.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

/**
 * Handler utility class.
 */
public final class HandlerUtils {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext = null;

    /**
     * Returns the current id.
     *
     * @return the current driver id.
     */
    @Nullable
    static String getCurrentDriverId() {
        // Null unless a context has been captured, the SDK reports internal setup, and a settings
        // store exists for that context.
        if (appContext != null) {
            if (AuthState.getInstance(appContext).isSdkSetupInternally()) {
                AuthState prefs = GallevoCore.getSettingsStoreFor(appContext);
                if (prefs != null) {
                    return prefs.getDriverId();
                }
            }
        }
        return null;
    }

    /**
     * Returns a handler instance that will check user id before calling callback.
     */
    public static Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public final void dispatchMessage(Message msg) {
                String driverId = getCurrentDriverId();
                // A message is skipped when arg1 differs from the current hash, and any message is
                // skipped while no driver is current.
                if (driverId != null && driverId.hashCode() == msg.arg1) {
                    super.dispatchMessage(msg);
                }

                // Runs whether or not the message was dispatched, so a PostTaskAction is signalled
                // even when its work was skipped.
                Runnable callback = msg.getCallback();
                if (callback instanceof PostTaskAction) {
                    ((PostTaskAction) callback).signal();
                }
            }
        };
    }

    /**
     * Post task to main thread immediately.
     */
    public static void postToMainThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this method returns; elsewhere
        // it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Posts a delayed action to the handler.
     */
    public static void postDelayedForDriver(Context context,
                                            Runnable runnable,
                                            long delayMillis,
                                            Handler handler) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        String driverId = getCurrentDriverId();
        Message msg = Message.obtain(handler, runnable);
        msg.arg1 = driverId == null ? 0 : driverId.hashCode();
        handler.sendMessageDelayed(msg, delayMillis);
    }
}
