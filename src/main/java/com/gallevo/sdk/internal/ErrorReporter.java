package com.gallevo.sdk.internal;

import android.util.Log;

/**
 * Reports unexpected conditions. No crash-reporting service is attached, so each report goes to
 * logcat with the place it was made from. Logcat is written directly so that a failure inside the
 * SDK's own log files can be reported too.
 */
public final class ErrorReporter {
    private static final String TAG = "GallevoErrorReporter";

    private ErrorReporter() {
    }

    public static void report() {
        record("Error");
    }

    public static void reportError() {
        record("Error");
    }

    public static void reportException() {
        record("Exception");
    }

    public static void logPendingErrors() {
        record("Pending error");
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }

    private static void record(String kind) {
        // Frame 0 is this method, 1 the public method, 2 its caller.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String where = stack.length > 2 ? stack[2].toString() : "unknown";
        Log.e(TAG, kind + " reported at " + where);
    }
}
