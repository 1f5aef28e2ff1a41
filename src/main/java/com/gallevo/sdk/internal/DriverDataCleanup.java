package com.gallevo.sdk.internal;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Deletes a driver's expired log archives: the <timestamp>.txt files (uploaded_<timestamp>.txt
 * once LogFileUploader has sent them) next to each log level's current.txt under
 * LogFileCache.getDriverDir(context, driverId)/log.
 */
public final class DriverDataCleanup {
    private static final long MAX_LOG_ARCHIVE_AGE_MILLIS = TimeUnit.DAYS.toMillis(7);
    private static final String ARCHIVE_SUFFIX = ".txt";
    private static final String UPLOADED_PREFIX = "uploaded_";

    final Context context;
    final String driverId;

    public DriverDataCleanup(Context context, String driverId) {
        this.context = context;
        this.driverId = driverId;
    }

    /**
     * Returns 0, or 2 when the thread was interrupted.
     */
    public int cleanUp(String driverId) {
        File logDir = new File(LogFileCache.getDriverDir(context, driverId), "log");
        File[] levelDirs = logDir.listFiles();
        if (levelDirs == null) {
            return 0;
        }
        long oldest = Clock.getTimestamp() - MAX_LOG_ARCHIVE_AGE_MILLIS;
        for (File levelDir : levelDirs) {
            File[] files = levelDir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (Thread.currentThread().isInterrupted()) {
                    return 2;
                }
                long archivedAt = archiveTimestamp(file.getName());
                if (archivedAt >= 0 && archivedAt < oldest && !file.delete()) {
                    DebugLogger.debugTagged("DriverDataCleanup", "cleanUp",
                            "Unable to delete " + file.getPath());
                }
            }
        }
        return 0;
    }

    /**
     * The timestamp an archive, uploaded or not, is named after, or -1 for other files
     * (current.txt).
     */
    private static long archiveTimestamp(String fileName) {
        if (fileName.startsWith(UPLOADED_PREFIX)) {
            fileName = fileName.substring(UPLOADED_PREFIX.length());
        }
        if (!fileName.endsWith(ARCHIVE_SUFFIX)) {
            return -1L;
        }
        try {
            return Long.parseLong(fileName.substring(0, fileName.length() - ARCHIVE_SUFFIX.length()));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
