package com.gallevo.sdk.internal;

/**
 * Times one section of work on the calling thread and logs how long it took.
 */
public final class TraceTimer {

    private static final ThreadLocal<Long> startTime = new ThreadLocal<>();

    private TraceTimer() {
    }

    public static void start() {
        startTime.set(System.nanoTime());
    }

    public static void stop() {
        Long start = startTime.get();
        startTime.remove();
        if (start != null) {
            DebugLogger.verbose("TraceTimer", "stop", "Section took %d ms",
                    (System.nanoTime() - start) / 1000000L);
        }
    }
}
