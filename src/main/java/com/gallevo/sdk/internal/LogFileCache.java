/*
 * Persists queued log entries per driver and per LogFileType into a current.txt file whose first
 * line is a JSON LogHeader. writeLogs drains the type's pendingEntries queue. Under type.lock it
 * then archives current.txt when the header has changed, writes a header into an empty file and
 * appends entries up to 256000 bytes, archiving and starting over for the rest. Archiving gzips
 * the file in place and renames it to a Clock timestamp name, so the next write finds no
 * current.txt. The type's lock and cached lastHeader are shared with repairLogFile.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.utilities.GallevoContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes pending SDK log entries to per-driver files at
 * filesDir/com.gallevo.sdk/<driverId>/log/<type name>/current.txt. Full or outdated files are
 * archived alongside it.
 */
public final class LogFileCache {
    private static final String CACHE_DIR = "com.gallevo.sdk";
    private static final String LOG_DIR = "log";
    private static final String CURRENT_FILENAME = "current.txt";

    /**
     * This function writes all pending logs immediately.
     */
    public final void writeLogs(LogFileType type) {
        // Without a context no path can be built, so pending entries stay queued for a later call.
        Context context = getAppContext();
        if (context == null) {
            return;
        }

        String driverId = AuthState.getInstance(context).getDriverId();
        File logTypeDir = getLogTypeDir(context, driverId, type);
        if (!logTypeDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            logTypeDir.mkdirs();
        }

        // mkdirs may fail; this re-check returns before the queue is drained, so nothing is lost.
        if (!logTypeDir.exists()) {
            return;
        }

        File currentFile = getCurrentFile(logTypeDir);
        LogHeader header = new LogHeader(context);

        // Copy, so that other threads can log while we write to disk.
        List<LogEntry> entriesToWrite = null;
        synchronized (type.pendingEntries) {
            if (type.pendingEntries.size() > 0) {
                entriesToWrite = new ArrayList<LogEntry>(type.pendingEntries);
                type.pendingEntries.clear();
            }
        }
        // The queue is already cleared at this point, so any early return below discards the
        // copied entries.
        if (entriesToWrite == null) {
            return;
        }

        synchronized (type.lock) {
            long currentLength = currentFile.length();

            // Check the header. They must match.
            if (type.lastHeader == null || !header.equals(type.lastHeader)) {
                try {
                    // Archive current file if its header doesn't match (not empty and not equal).
                    // An invalid header has already deleted the file.
                    if (currentLength > 0) {
                        LogHeader currentHeader = readLogHeader(currentFile);
                        if (currentHeader != null && !header.equals(currentHeader)) {
                            archiveLogFile(currentFile);
                        }
                    }
                } catch (IOException e) {
                    ErrorReporter.reportException();
                    return;
                }
                // Set even when nothing was archived, e.g. when the file was empty or its header
                // already matched.
                type.lastHeader = header;
            }

            // Each pass fills one file: a header if it is empty, then entries up to the size
            // limit; a leftover index means the file is full, so it is archived and the next pass
            // starts a fresh current.txt.
            int index = 0;
            while (index < entriesToWrite.size()) {
                // If current file is empty, write the header.
                if (currentFile.length() == 0) {
                    if (!writeHeader(currentFile, type.lastHeader)) {
                        return;
                    }
                }

                index = appendEntries(currentFile, index, entriesToWrite);

                if (index == -1) {
                    return;
                }

                if (index < entriesToWrite.size()) {
                    // There are more entries, and current file is full. If it cannot be
                    // archived, the remaining entries are dropped.
                    try {
                        archiveLogFile(currentFile);
                    } catch (IOException e) {
                        ErrorReporter.reportException();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Archives current.txt once it holds at least two newline characters, that is a header line
     * plus at least one entry, so the next write starts a new file; a file holding only a header
     * is kept.
     */
    public static void repairLogFile(Context context, String driverId, LogFileType type) {
        File logTypeDir = getLogTypeDir(context, driverId, type);
        if (!logTypeDir.exists()) {
            return;
        }

        File currentFile = getCurrentFile(logTypeDir);
        synchronized (type.lock) {
            if (currentFile.exists()) {
                try {
                    int lineNumber = 0;
                    String content = FilePaths.readString(new FileInputStream(currentFile));
                    // Counting stops at the second newline, since only "more than one line"
                    // matters.
                    for (int i = 0; i < content.length(); i++) {
                        if (content.charAt(i) == '\n') {
                            lineNumber += 1;
                            if (lineNumber > 1) {
                                break;
                            }
                        }
                    }

                    if (lineNumber > 1) {
                        // We need to start a new file.
                        archiveLogFile(currentFile);
                    }
                } catch (IOException e) {
                    ErrorReporter.reportException();
                }
            }
        }
    }

    /**
     * Uses the enum constant's name() as the directory name under the driver's log directory.
     */
    public static File getLogTypeDir(Context context, String driverId, LogFileType type) {
        File logDir = getLogDir(context, driverId);
        return new File(logDir, type.name());
    }

    @VisibleForTesting
    private static File getCurrentFile(File logTypeDir) {
        return new File(logTypeDir, CURRENT_FILENAME);
    }

    /**
     * Prefers the content provider's context; if that is null the error is reported and the core
     * instance's app context is used, and null is returned when neither exists.
     */
    @Nullable
    private static Context getAppContext() {
        Context context = GallevoContentProvider.getProviderContext();
        if (context != null) {
            return context;
        }

        new RuntimeException("ContentProvider context is null");
        ErrorReporter.reportException();

        GallevoCore core = GallevoImpl.getInstance();
        if (core != null) {
            return core.getAppContext();
        }

        return null;
    }

    /**
     * The header is the text before the first newline. An empty file, a file with no newline, or a
     * header that fails to parse or that LogHeader.fromJson rejects gets the file deleted and
     * returns null, which writeLogs treats as nothing to archive.
     */
    @Nullable
    private static LogHeader readLogHeader(File logFile) throws IOException {
        String content = FilePaths.readString(new FileInputStream(logFile));
        if (content.length() <= 0) {
            // If we have something invalid, just delete.
            logFile.delete();
            return null;
        }

        int index = content.indexOf('\n');
        if (index == -1) {
            logFile.delete();
            return null;
        }
        String headerJson = content.substring(0, index);
        try {
            LogHeader header = LogHeader.fromJson(headerJson);
            if (header == null) {
                logFile.delete();
            }
            return header;
        } catch (JSONException e) {
            ErrorReporter.reportException();
            logFile.delete();
            return null;
        }
    }

    public static File getSdkFilesDir(Context context) {
        File filesDir = context.getFilesDir();
        return new File(filesDir, CACHE_DIR);
    }

    public static File getDriverDir(Context context, String driverId) {
        File tripCacheDir = getSdkFilesDir(context);
        // The driver id becomes one path segment below the SDK files directory.
        return new File(tripCacheDir + File.separator + driverId);
    }

    private static File getLogDir(Context context, String driverId) {
        File driverCacheDir = getDriverDir(context, driverId);
        return new File(driverCacheDir, LOG_DIR);
    }

    /**
     * Compresses current.txt and renames it to <timestamp>.txt
     */
    private static void archiveLogFile(File logFile) throws IOException {
        File newFile = new File(logFile.getParent(), Clock.getTimestamp() + ".txt");
        String content = FilePaths.readString(new FileInputStream(logFile));
        new Gzip();
        FilePaths.writeBytes(logFile, Gzip.compress(content.getBytes()));
        if (!logFile.renameTo(newFile)) {
            ErrorReporter.log("Unable to rename current file to " + newFile.getName());
        }
    }

    /**
     * FileWriter without append truncates the file, so the header always becomes line one.
     * Newlines in the JSON become spaces because readLogHeader treats the first newline as the
     * header's end. A null JSON writes nothing, and an IO failure is reported and returns false.
     */
    private boolean writeHeader(File outputFile, final LogHeader header) {
        try {
            FilePaths.writeWith(new FileWriter(outputFile), new FilePaths.WriterAction() {
                @Override
                public void write(Writer writer) throws IOException {
                    JSONObject json = header.toJson();
                    if (json != null) {
                        String stringValue = json.toString().replace('\n', ' ');
                        writer.write(stringValue);
                        writer.write('\n');
                        header.headerSizeBytes = stringValue.getBytes().length + 2;
                    }
                }
            });
            return true;
        } catch (IOException e) {
            ErrorReporter.reportException();
            return false;
        }
    }

    /**
     * Appends as many entries to the file as it can until it reaches the max file size. If there
     * are remaining entries, it will return the index of the first item that was not written.
     *
     * @return index of the first item not written, or -1 in case of error
     */
    private int appendEntries(File outputFile, int index, List<LogEntry> entriesToWrite) {
        try {
            // The running size starts from the existing file length, so the header and earlier
            // entries count toward the limit.
            long currentSize = outputFile.length();
            while (index < entriesToWrite.size()) {
                final LogEntry entry = entriesToWrite.get(index);
                if (entry.json == null) {
                    entry.cacheJson();
                }
                // An entry whose JSON cannot be cached counts as zero bytes and writes nothing,
                // but the index still moves past it.
                long length = (entry.json != null) ? (entry.json.getBytes().length + 2) : 0;

                currentSize += length;
                // maximum size of the current log file
                if (currentSize > 256000L) {
                    break;
                }

                // Each entry opens its own appending writer, so entries written before an
                // IOException remain in the file while -1 is returned.
                FilePaths.writeWith(new FileWriter(outputFile, true), new FilePaths.WriterAction() {
                    @Override
                    public void write(Writer writer) throws IOException {
                        if (entry.json == null) {
                            entry.cacheJson();
                        }

                        if (entry.json != null) {
                            writer.write(entry.json);
                            writer.write('\n');
                        }
                    }
                });

                index += 1;
            }

            return index;
        } catch (IOException e) {
            ErrorReporter.reportException();
            return -1;
        }
    }
}
