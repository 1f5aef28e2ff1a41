package com.gallevo.sdk.swig;

/**
 * Receives the detector library's log lines. The base sink drops them; a subclass overrides the
 * levels it wants. It lives on the Java side only: there is no native peer, so getCPtr gives 0 and
 * the library calls the sink object it is given.
 */
public class CLoggerSink {
  public CLoggerSink() {
  }

  protected CLoggerSink(long cPtr, boolean cMemoryOwn) {
  }

  protected static long getCPtr(CLoggerSink obj) {
    return 0;
  }

  public void logDebug(String tag, String message) {
  }

  public void logInfo(String tag, String message) {
  }

  public void logWarn(String tag, String message) {
  }

  public void logError(String tag, String message) {
  }
}
