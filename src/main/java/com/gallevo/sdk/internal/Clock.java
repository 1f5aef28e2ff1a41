package com.gallevo.sdk.internal;

import android.os.SystemClock;

/**
 * Wall-clock time in milliseconds, and conversion from the elapsed-realtime clock that sensor and
 * location fixes carry.
 */
public final class Clock {
    private Clock() {
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static long getElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Converts a time on the elapsed-realtime clock (milliseconds since boot) to wall-clock time.
     */
    public static long elapsedRealtimeToTimestamp(long elapsedRealtimeMillis) {
        return getTimestamp() - (SystemClock.elapsedRealtime() - elapsedRealtimeMillis);
    }

    public static void markReceived() {
    }
}
