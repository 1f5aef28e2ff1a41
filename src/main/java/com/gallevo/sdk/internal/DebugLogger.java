/*
 * Routes every log call through write. write drops calls that lack a tag, method or format,
 * formats the message and sends it to the Android log. It also passes the message to LogFileWriter
 * when its Android priority is at or above logThreshold. The public helpers differ only in the
 * priority they pass. toLogLevel maps that priority onto the file writer's levels, and
 * toAndroidPriority maps the SDK's LogLevel the other way.
 */
package com.gallevo.sdk.internal;

import android.util.Log;

/**
 * Facade logging class. All logs pass through here before getting sent
 * to the actual logging targets.
 */
public final class DebugLogger {

  /**
   * Minimum Android priority for file output. It is public and mutable, so any caller can change
   * it at runtime. With the default of INFO, debug and verbose calls are written nowhere, because
   * logToAndroid also skips those two levels.
   */
  public static int logThreshold = Log.INFO;

  public static void debug(String format, Object... args) {
    write("GallevoSDKDebug", "GallevoLogger", Log.DEBUG, format, args);
  }

  public static void debugTagged(String tag, String method, String format, Object... args) {
    write(tag, method, Log.DEBUG, format, args);
  }

  public static void verbose(String tag, String method, String format, Object... args) {
    write(tag, method, Log.VERBOSE, format, args);
  }

  public static void info(String tag, String method, String format, Object... args) {
    write(tag, method, Log.INFO, format, args);
  }

  public static void warn(String tag, String method, String format, Object... args) {
    write(tag, method, Log.WARN, format, args);
  }

  public static void error(String tag, String method, String format, Object... args) {
    write(tag, method, Log.ERROR, format, args);
  }

  /**
   * ASSERT is folded into ERROR, and any unknown priority falls back to DEBUG.
   */
  private static LogFileType toLogLevel(int androidLogLevel) {
    switch (androidLogLevel) {
      case Log.VERBOSE:
        return LogFileType.VERBOSE;
      case Log.INFO:
        return LogFileType.INFO;
      case Log.DEBUG:
        return LogFileType.DEBUG;
      case Log.WARN:
        return LogFileType.WARN;
      case Log.ERROR:
      case Log.ASSERT:
        return LogFileType.ERROR;
      default:
        return LogFileType.DEBUG;
    }
  }

  private static void write(String tag, String method, int logLevel,
                            String format, Object... args)
  {
    if (tag == null || tag.length() == 0 ||
        method == null || method.length() == 0 ||
        format == null || format.length() == 0) {
      // Ignore if any of the required parameters is missing.
      return;
    }

    // Formatting runs only when arguments are given. A message that holds a literal % but has no
    // arguments is therefore passed through unchanged instead of being parsed.
    String message = args.length > 0 ? String.format(format, args) : format;

    logToAndroid(tag, logLevel, message);

    // Logs at a lower level than 'logThreshold' must not be written into logs.
    if (isLoggable(logLevel))  {
      LogFileWriter.write(toLogLevel(logLevel), message, tag, method);
    }
  }

  private static boolean isLoggable(int logLevel) {
    return logLevel >= logThreshold;
  }

  private static void logToAndroid(String tag, int level, String message) {
    if (level == Log.ERROR) {
      Log.e(tag, message);
    } else if (level == Log.WARN) {
      Log.w(tag, message);
    } else if (level == Log.INFO) {
      Log.i(tag, message);
    } else if (level != Log.DEBUG && level != Log.VERBOSE) {
      Log.println(level, tag, message);
    }
  }

  public static int toAndroidPriority(LogLevel logLevel) {
    // INFO is the starting value, so Info and any LogLevel constant not listed map to INFO.
    int priority = Log.INFO;
    switch (logLevel) {
      case Verbose:
        priority = Log.VERBOSE;
        break;
      case Debug:
        priority = Log.DEBUG;
        break;
      case Warn:
        priority = Log.WARN;
        break;
      case Error:
        priority = Log.ERROR;
        break;
      default:
        break;
    }
    return priority;
  }
}
