package com.gallevo.sdk.internal;

import android.os.Looper;

/**
 * Thread guards for work that blocks (storage, network, blocking Play services calls). A
 * violation is logged and reported; the call still goes on.
 */
public final class SdkStateGuard {
    private SdkStateGuard() {
    }

    /**
     * Reports when called on the main thread.
     */
    public static void check() {
        checkLooper(Looper.getMainLooper());
    }

    /**
     * Reports when called on the thread of the given looper.
     */
    public static void checkLooper(Looper looper) {
        if (Looper.myLooper() == looper) {
            DebugLogger.warn("SdkStateGuard", "checkLooper",
                    "Blocking SDK call on thread %s", Thread.currentThread().getName());
            ErrorReporter.report();
        }
    }
}
