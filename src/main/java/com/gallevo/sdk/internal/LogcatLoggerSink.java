/*
 * Receives log calls from the native CLoggerSink bridge and forwards each level to the matching
 * DebugLogger method, with the native tag put in front of the message.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.swig.CLoggerSink;

/**
 * Logger sink class.
 */
public final class LogcatLoggerSink extends CLoggerSink {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final LogcatLoggerSink INSTANCE = new LogcatLoggerSink();

    private LogcatLoggerSink() {
    }

    private static String formatMessage(String tag, String message) {
        // For tag "Trip" and message "started" this yields "[Trip] started".
        return "[" + tag + "] " + message;
    }

    @Override
    public final void logDebug(String tag, String message) {
        DebugLogger.debugTagged("JLoggerSink", "logDebug", formatMessage(tag, message));
    }

    @Override
    public final void logError(String tag, String message) {
        DebugLogger.error("JLoggerSink", "logError", formatMessage(tag, message));
    }

    @Override
    public final void logInfo(String tag, String message) {
        DebugLogger.info("JLoggerSink", "logInfo", formatMessage(tag, message));
    }

    @Override
    public final void logWarn(String tag, String message) {
        DebugLogger.warn("JLoggerSink", "logWarn", formatMessage(tag, message));
    }
}
