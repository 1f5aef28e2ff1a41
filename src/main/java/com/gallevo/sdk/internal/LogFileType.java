package com.gallevo.sdk.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * One SDK log file per level. Entries wait in pendingEntries (synchronize on it) until
 * LogFileCache.writeLogs appends them to the level's current file; lock serializes the file
 * access and lastHeader is the header of the current file.
 */
public enum LogFileType {
    VERBOSE(LogLevel.Verbose),
    DEBUG(LogLevel.Debug),
    INFO(LogLevel.Info),
    WARN(LogLevel.Warn),
    ERROR(LogLevel.Error);

    public final List<LogEntry> pendingEntries = new ArrayList<LogEntry>();
    public final Object lock = new Object();
    public LogHeader lastHeader;
    public final LogLevel level;

    LogFileType(LogLevel level) {
        this.level = level;
    }
}
