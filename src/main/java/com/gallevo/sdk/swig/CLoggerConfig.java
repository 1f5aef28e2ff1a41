/*
 * Java handle to a native logger configuration holding a CLogLevel and a CLoggerSink; the level
 * crosses the native boundary as its integer code and the sink as its native pointer.
 */
package com.gallevo.sdk.swig;

public class CLoggerConfig {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CLoggerConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CLoggerConfig obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CLoggerConfig(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setLogLevel(CLogLevel value) {
    cdetectorlibJNI.CLoggerConfig_logLevel_set(swigCPtr, this, value.swigValue());
  }

  public CLogLevel getLogLevel() {
    // An unknown native code makes swigToEnum throw IllegalArgumentException.
    return CLogLevel.swigToEnum(cdetectorlibJNI.CLoggerConfig_logLevel_get(swigCPtr, this));
  }

  public void setLoggerSink(CLoggerSink value) {
    cdetectorlibJNI.CLoggerConfig_loggerSink_set(swigCPtr, this, CLoggerSink.getCPtr(value), value);
  }

  public CLoggerSink getLoggerSink() {
    long cPtr = cdetectorlibJNI.CLoggerConfig_loggerSink_get(swigCPtr, this);
    // Returns a non-owning CLoggerSink view, or null when the native pointer is zero, so deleting
    // the result never frees the configured sink.
    return (cPtr == 0) ? null : new CLoggerSink(cPtr, false);
  }

  public CLoggerConfig() {
    this(cdetectorlibJNI.new_CLoggerConfig__SWIG_0(), true);
  }

  public CLoggerConfig(CLogLevel level, CLoggerSink sink) {
    // A null level throws NullPointerException when its swigValue is read.
    this(cdetectorlibJNI.new_CLoggerConfig__SWIG_1(level.swigValue(), CLoggerSink.getCPtr(sink), sink), true);
  }

}
