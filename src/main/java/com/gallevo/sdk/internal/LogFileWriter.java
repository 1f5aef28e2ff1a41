package com.gallevo.sdk.internal;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Queues SDK log entries for their log file and posts one write of the type on the log writer
 * thread when none is waiting; entries queued before it runs go out in the same write. Entries
 * logged by the writer thread itself wait for the next write, so a write never causes another.
 */
public final class LogFileWriter {

    private static final String WRITER_THREAD_NAME = "GallevoLogWriter";

    private static final ExecutorService writer = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, WRITER_THREAD_NAME);
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /** Types with a write posted and not yet started. */
    private static final Set<LogFileType> waiting = EnumSet.noneOf(LogFileType.class);

    private LogFileWriter() {
    }

    public static void write(final LogFileType type, String message, String tag, String method) {
        LogEntry entry = new LogEntry(message, tag, method);
        synchronized (type.pendingEntries) {
            type.pendingEntries.add(entry);
        }
        if (WRITER_THREAD_NAME.equals(Thread.currentThread().getName())) {
            return;
        }
        synchronized (waiting) {
            if (!waiting.add(type)) {
                return;
            }
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (waiting) {
                    waiting.remove(type);
                }
                new LogFileCache().writeLogs(type);
            }
        });
    }
}
