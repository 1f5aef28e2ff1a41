/*
 * Runs work on one background thread that starts when the class loads. Both handlers share its
 * looper, so every runnable posted here runs on that thread. Direct posts go through
 * threadHandler, while the context-taking posts go through deferredHandler via
 * HandlerUtils.postDelayedForDriver.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public final class HandlerHolder {

    private static final Handler threadHandler;
    private static final Handler deferredHandler;

    static {
        HandlerThread handlerThread = new HandlerThread("ZdHandler");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
        deferredHandler = HandlerUtils.createHandler(handlerThread.getLooper());
    }

    public static void postToHandler(Runnable command) {
        Message.obtain(threadHandler, command).sendToTarget();
    }

    public static Looper getLooper() {
        return threadHandler.getLooper();
    }

    public static void postWithContext(Context context, Runnable runnable) {
        // This is a zero-delay post through the same path as postWithContextDelayed.
        HandlerUtils.postDelayedForDriver(context, runnable, 0, deferredHandler);
    }

    public static void postWithContextDelayed(Context context, Runnable runnable,
                                              long timeDelayMs) {
        HandlerUtils.postDelayedForDriver(context, runnable, timeDelayMs, deferredHandler);
    }
}
