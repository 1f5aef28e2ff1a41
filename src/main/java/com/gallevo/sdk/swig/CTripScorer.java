/*
 * Wraps a scorer that turns a trip's info and its event list into a new CTripScore; it is built
 * from a Config that carries only a logger config. Both the scorer and its Config use the
 * once-only synchronized delete, which finalize also runs.
 */
package com.gallevo.sdk.swig;

public class CTripScorer {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected CTripScorer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CTripScorer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CTripScorer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  /**
   * Each call yields a new CTripScore wrapped as owned, so every result needs its own delete or is
   * left to finalize.
   */
  public CTripScore getTripScore(CTripInfo tripInfo, CEventDataList eventList) {
    return new CTripScore(
        cdetectorlibJNI.CTripScorer_getTripScore(swigCPtr, this, CTripInfo.getCPtr(tripInfo), tripInfo, CEventDataList.getCPtr(eventList), eventList), true);
    
  }

  public static class Config {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected Config(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(Config obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_CTripScorer_Config(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    protected void finalize() {
      delete();
    }

    /**
     * Null for a zero handle; otherwise a non-owning wrapper.
     */
    public CLoggerConfig getLoggerConfig() {
      long cPtr = cdetectorlibJNI.CTripScorer_Config_loggerConfig_get(swigCPtr, this);
      return (cPtr == 0) ? null : new CLoggerConfig(cPtr, false);
    }

    public void setLoggerConfig(CLoggerConfig value) {
      cdetectorlibJNI.CTripScorer_Config_loggerConfig_set(swigCPtr, this, CLoggerConfig.getCPtr(value), value);
    }

    public Config() {
      this(cdetectorlibJNI.new_CTripScorer_Config(), true);
    }

  }

  /**
   * A null config passes handle 0.
   */
  public CTripScorer(Config config) {
    this(cdetectorlibJNI.new_CTripScorer(Config.getCPtr(config), config), true);
  }

}
