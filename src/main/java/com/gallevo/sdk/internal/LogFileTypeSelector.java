package com.gallevo.sdk.internal;

/**
 * Brings the log file of one type up to date before it is uploaded.
 */
public final class LogFileTypeSelector {

    private LogFileTypeSelector() {
    }

    /** Writes the pending entries of this type to its current file. */
    public static void select(LogFileType type) {
        new LogFileCache().writeLogs(type);
    }
}
