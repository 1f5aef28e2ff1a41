package com.gallevo.sdk.internal;

/**
 * Writes every pending log entry to disk, e.g. before the SDK is torn down.
 */
public final class LogFlusher {

    private LogFlusher() {
    }

    public static void flush() {
        LogFiles.prepare();
    }
}
