package com.gallevo.sdk.internal;

/**
 * Brings every log file up to date before the log directory is read.
 */
public final class LogFiles {

    private LogFiles() {
    }

    /** Writes the pending entries of every log type to its current file. */
    public static void prepare() {
        LogFileCache cache = new LogFileCache();
        for (LogFileType type : LogFileType.values()) {
            cache.writeLogs(type);
        }
    }
}
