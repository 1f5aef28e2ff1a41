package com.gallevo.sdk.internal;

/**
 * Queues SDK log entries for their log file. They wait in the type's pendingEntries until
 * LogFileCache.writeLogs writes them: before a log upload (LogFileTypeSelector), a debug upload
 * (LogFiles) and at teardown (LogFlusher); a wipe-out drops them.
 */
public final class LogFileWriter {

    private LogFileWriter() {
    }

    public static void write(LogFileType type, String message, String tag, String method) {
        LogEntry entry = new LogEntry(message, tag, method);
        synchronized (type.pendingEntries) {
            type.pendingEntries.add(entry);
        }
    }
}
