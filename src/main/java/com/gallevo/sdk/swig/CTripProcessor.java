/*
 * Wraps a trip-processing object reached through cdetectorlibJNI behind a long handle, and nests
 * three companion wrappers for it: TripSummary, Callback and Config. The public constructor needs
 * a Config and a Callback. Components are switched with the enable and disable methods. Input
 * enters through startTrip, endTrip and the process methods, and results leave through the getters
 * and is-queries. All four classes share one lifetime pattern: a handle plus an ownership flag,
 * released at most once by a synchronized delete that finalize also calls.
 */
package com.gallevo.sdk.swig;

public class CTripProcessor {
  /**
   * Whether this wrapper must free the object behind swigCPtr; delete reaches the release entry
   * point only while this is true.
   */
  protected transient boolean swigCMemOwn;
  /**
   * Handle to the underlying processor; 0 means none or already released, and every later call
   * here still passes that 0 on.
   */
  private transient long swigCPtr;

  /**
   * Adopts an existing handle; cMemoryOwn decides whether delete or finalize will free it, so true
   * for a handle that something else also frees would release it twice.
   */
  protected CTripProcessor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets other wrappers pass this processor's handle down; a null wrapper maps to handle 0 instead
   * of throwing.
   */
  protected static long getCPtr(CTripProcessor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Returns the processor's boolean answer unchanged; the wrapper is passed beside its handle, so
   * it stays reachable, and cannot be finalized, for the length of the call.
   */
  public boolean addTransitGisData(byte[] data) {
    return cdetectorlibJNI.CTripProcessor_addTransitGisData(swigCPtr, this, data);
  }

  public void clearTransitGisData() {
    cdetectorlibJNI.CTripProcessor_clearTransitGisData(swigCPtr, this);
  }

  /**
   * Frees at most once: the flag is cleared before the release call and the handle zeroed after,
   * so a second call, or finalize after an explicit delete, finds 0 and does nothing. A non-owning
   * wrapper only forgets its handle, and synchronized keeps two threads from releasing the same
   * handle.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CTripProcessor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Converts the integer result to a CComponentDisableStatus with swigToEnum; the enable methods
   * below do the same with CComponentEnableStatus.
   */
  public CComponentDisableStatus disableAllEventDetectors() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disableAllEventDetectors(swigCPtr, this));
  }

  public CComponentDisableStatus disableBicyclingDetector() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disableBicyclingDetector(swigCPtr, this));
  }

  public CComponentDisableStatus disableDvpDetector() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disableDvpDetector(swigCPtr, this));
  }

  public CComponentDisableStatus disableDvpDetectorV2() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disableDvpDetectorV2(swigCPtr, this));
  }

  public CComponentDisableStatus disableMountFractionCalculator() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disableMountFractionCalculator(swigCPtr, this));
  }

  public CComponentDisableStatus disablePgrDistanceCalculator() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disablePgrDistanceCalculator(swigCPtr, this));
  }

  public CComponentDisableStatus disableTransitDetector() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disableTransitDetector(swigCPtr, this));
  }

  public CComponentDisableStatus disableTripTrailGenerator() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disableTripTrailGenerator(swigCPtr, this));
  }

  public CComponentDisableStatus disableWalkingDetector() {
    return CComponentDisableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_disableWalkingDetector(swigCPtr, this));
  }

  public CComponentEnableStatus enableBicyclingDetector() {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableBicyclingDetector(swigCPtr, this));
  }

  public CComponentEnableStatus enableDvpDetector() {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableDvpDetector(swigCPtr, this));
  }

  public CComponentEnableStatus enableDvpDetectorV2() {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableDvpDetectorV2(swigCPtr, this));
  }

  /**
   * Overloads map to separate entry points; this one sends only the name, the next additionally
   * sends configBuffer.
   */
  public CComponentEnableStatus enableEventDetector(String configName) {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableEventDetector__SWIG_0(swigCPtr, this, configName));
  }

  public CComponentEnableStatus enableEventDetector(String configName, byte[] configBuffer) {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableEventDetector__SWIG_1(
            swigCPtr, this, configName, configBuffer));
  }

  public CComponentEnableStatus enableMountFractionCalculator() {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableMountFractionCalculator(swigCPtr, this));
  }

  public CComponentEnableStatus enablePgrDistanceCalculator() {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enablePgrDistanceCalculator(swigCPtr, this));
  }

  /**
   * Passes the data source's handle together with its wrapper, which keeps the source reachable
   * during the call.
   */
  public CComponentEnableStatus enableTransitDetector(CDataSource transitLocationDataSource) {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableTransitDetector(
            swigCPtr, this, CDataSource.getCPtr(transitLocationDataSource), transitLocationDataSource));
  }

  public CComponentEnableStatus enableTripTrailGenerator() {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableTripTrailGenerator(swigCPtr, this));
  }

  public CComponentEnableStatus enableWalkingDetector() {
    return CComponentEnableStatus.swigToEnum(
        cdetectorlibJNI.CTripProcessor_enableWalkingDetector(swigCPtr, this));
  }

  /**
   * reason goes down as its swigValue, so a null reason throws NullPointerException here before
   * the processor is reached.
   */
  public void endTrip(long timestamp, CGps triggerLocation, CTripEndReason reason) {
    cdetectorlibJNI.CTripProcessor_endTrip(
        swigCPtr, this, timestamp, CGps.getCPtr(triggerLocation), triggerLocation, reason.swigValue());
  }

  /**
   * Runs delete when the garbage collector finalizes the wrapper, so an owned processor is freed
   * even if delete is never called; after an explicit delete this is a no-op.
   */
  protected void finalize() {
    delete();
  }

  /**
   * The list is wrapped with true as its second argument, as are the two lists below and
   * getTripFeatures, so each call yields a new wrapper for the caller to release.
   */
  public CStringList getEnabledComponentsList() {
    return new CStringList(
        cdetectorlibJNI.CTripProcessor_getEnabledComponentsList(swigCPtr, this), true);
  }

  public CStringList getEnabledEventDetectorComponentsList() {
    return new CStringList(
        cdetectorlibJNI.CTripProcessor_getEnabledEventDetectorComponentsList(swigCPtr, this), true);
  }

  public CStringList getEnabledNonEventDetectorComponentsList() {
    return new CStringList(
        cdetectorlibJNI.CTripProcessor_getEnabledNonEventDetectorComponentsList(swigCPtr, this),
        true);
  }

  public CTripFeatures getTripFeatures() {
    return new CTripFeatures(
        cdetectorlibJNI.CTripProcessor_getTripFeatures(swigCPtr, this), true);
  }

  /**
   * The summary is wrapped as owned, so its own delete or finalize frees it.
   */
  public TripSummary getTripSummary() {
    return new TripSummary(cdetectorlibJNI.CTripProcessor_getTripSummary(swigCPtr, this), true);
  }

  public boolean isBicyclingTrip() {
    return cdetectorlibJNI.CTripProcessor_isBicyclingTrip(swigCPtr, this);
  }

  public boolean isCollisionInProcess() {
    return cdetectorlibJNI.CTripProcessor_isCollisionInProcess(swigCPtr, this);
  }

  public boolean isTransitTrip() {
    return cdetectorlibJNI.CTripProcessor_isTransitTrip(swigCPtr, this);
  }

  /**
   * Passes one timestamped three-axis sample through unchanged; no rate or range check happens on
   * this side.
   */
  public void process100HzAcc(long timestamp, double x, double y, double z) {
    cdetectorlibJNI.CTripProcessor_process100HzAcc(swigCPtr, this, timestamp, x, y, z);
  }

  /**
   * cpuUsage is a Java short, so values above 32767 cannot be passed.
   */
  public void processCpuUsage(long timestamp, short cpuUsage) {
    cdetectorlibJNI.CTripProcessor_processCpuUsage(swigCPtr, this, timestamp, cpuUsage);
  }

  /**
   * processGps and processHighFreqGps differ only in the entry point they call; both send the fix
   * as handle plus wrapper.
   */
  public void processGps(CGps gps) {
    cdetectorlibJNI.CTripProcessor_processGps(swigCPtr, this, CGps.getCPtr(gps), gps);
  }

  public void processHighFreqGps(CGps gps) {
    cdetectorlibJNI.CTripProcessor_processHighFreqGps(swigCPtr, this, CGps.getCPtr(gps), gps);
  }

  public void processMotion(CMotion motion) {
    cdetectorlibJNI.CTripProcessor_processMotion(swigCPtr, this, CMotion.getCPtr(motion), motion);
  }

  /**
   * As in endTrip, reason is converted with swigValue and must not be null.
   */
  public void startTrip(long timestamp, CTripStartReason reason) {
    cdetectorlibJNI.CTripProcessor_startTrip(swigCPtr, this, timestamp, reason.swigValue());
  }

  /**
   * Per-trip totals: mount and pgr-distance fractions, non-idle time, and left and right turn
   * counts, each read or written through cdetectorlibJNI on every call and never cached in Java.
   */
  public static class TripSummary {
  	protected transient boolean swigCMemOwn;
  	private transient long swigCPtr;
  	
  	protected TripSummary(long cPtr, boolean cMemoryOwn) {
  		swigCMemOwn = cMemoryOwn;
  		swigCPtr = cPtr;
  	}
  	
  	protected static long getCPtr(TripSummary obj) {
  		return (obj == null) ? 0 : obj.swigCPtr;
  	}
  	
  	/**
  	 * Same at-most-once release as the outer delete, against the summary's own release entry
  	 * point.
  	 */
  	public synchronized void delete() {
  		if (swigCPtr != 0) {
  			if (swigCMemOwn) {
  				swigCMemOwn = false;
  				cdetectorlibJNI.delete_CTripProcessor_TripSummary(swigCPtr);
  			}
  			swigCPtr = 0;
  		}
  	}
  	
  	protected void finalize() {
  		delete();
  	}
  	
  	public double getMountFraction() {
  	    return cdetectorlibJNI.CTripProcessor_TripSummary_mountFraction_get(swigCPtr, this);
  	  }

  	  public long getNonIdleTimeMilliseconds() {
  	    return cdetectorlibJNI.CTripProcessor_TripSummary_nonIdleTimeMilliseconds_get(swigCPtr, this);
  	  }

  	  /**
  	   * Turn counts cross as Java short, which limits them here to -32768..32767.
  	   */
  	  public short getNumTotalLeftTurns() {
  	    return cdetectorlibJNI.CTripProcessor_TripSummary_numTotalLeftTurns_get(swigCPtr, this);
  	  }

  	  public short getNumTotalRightTurns() {
  	    return cdetectorlibJNI.CTripProcessor_TripSummary_numTotalRightTurns_get(swigCPtr, this);
  	  }

  	  public double getPgrDistanceFraction() {
  	    return cdetectorlibJNI.CTripProcessor_TripSummary_pgrDistanceFraction_get(swigCPtr, this);
  	  }

  	  public void setMountFraction(double value) {
  	    cdetectorlibJNI.CTripProcessor_TripSummary_mountFraction_set(swigCPtr, this, value);
  	  }

  	  public void setNonIdleTimeMilliseconds(long value) {
  	    cdetectorlibJNI.CTripProcessor_TripSummary_nonIdleTimeMilliseconds_set(swigCPtr, this, value);
  	  }

  	  public void setNumTotalLeftTurns(short value) {
  	    cdetectorlibJNI.CTripProcessor_TripSummary_numTotalLeftTurns_set(swigCPtr, this, value);
  	  }

  	  public void setNumTotalRightTurns(short value) {
  	    cdetectorlibJNI.CTripProcessor_TripSummary_numTotalRightTurns_set(swigCPtr, this, value);
  	  }

  	  public void setPgrDistanceFraction(double value) {
  	    cdetectorlibJNI.CTripProcessor_TripSummary_pgrDistanceFraction_set(swigCPtr, this, value);
  	  }

  	  /**
  	   * Allocates a fresh summary owned by this wrapper, freed later by delete or finalize.
  	   */
  	  public TripSummary() {
  	    this(cdetectorlibJNI.new_CTripProcessor_TripSummary(), true);
  	  }

  	}

  /**
   * Receiver for events, trip-trail points and walking start and stop; its constructor links this
   * Java object to the underlying one, and it is passed to the processor's constructor.
   */
  public static class Callback {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;
    
    protected Callback(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }
    
    protected static long getCPtr(Callback obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }
    
    /**
     * The connect call must follow this(...) because it needs swigCPtr and swigCMemOwn already set
     * from the new object.
     */
    public Callback() {
      this(cdetectorlibJNI.new_CTripProcessor_Callback(), true);
      cdetectorlibJNI.CTripProcessor_Callback_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_CTripProcessor_Callback(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    protected void finalize() {
      delete();
    }

    /**
     * Each callback method forwards to its own entry point with the handle and this, so a Callback
     * with no overrides still routes the call down.
     */
    public void saveEvent(CEvent event) {
      cdetectorlibJNI.CTripProcessor_Callback_saveEvent(swigCPtr, this, CEvent.getCPtr(event), event);
    }

    public void saveTripTrailPoint(CTripTrailPoint tripTrailPoint) {
      cdetectorlibJNI.CTripProcessor_Callback_saveTripTrailPoint(
          swigCPtr, this, CTripTrailPoint.getCPtr(tripTrailPoint), tripTrailPoint);
    }

    /**
     * Clears ownership before delete, so delete only zeroes the handle and never calls the release
     * entry point.
     */
    protected void swigDirectorDisconnect() {
      swigCMemOwn = false;
      delete();
    }

    /**
     * Marks the Java side as non-owning and reports it through change_ownership with false;
     * afterwards delete and finalize leave the object in place.
     */
    public void swigReleaseOwnership() {
      swigCMemOwn = false;
      cdetectorlibJNI.CTripProcessor_Callback_change_ownership(this, swigCPtr, false);
    }

    /**
     * Reverse of swigReleaseOwnership: delete will free the object again.
     */
    public void swigTakeOwnership() {
      swigCMemOwn = true;
      cdetectorlibJNI.CTripProcessor_Callback_change_ownership(this, swigCPtr, true);
    }

    public void walkingDetected(long timestamp) {
      cdetectorlibJNI.CTripProcessor_Callback_walkingDetected(swigCPtr, this, timestamp);
    }

    public void walkingStopped(long timestamp) {
      cdetectorlibJNI.CTripProcessor_Callback_walkingStopped(swigCPtr, this, timestamp);
    }

  }

  /**
   * Settings read by the processor constructor: country code, device type, sensor fusion flag,
   * logger config and sensors.
   */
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
    
    public Config() {
      this(cdetectorlibJNI.new_CTripProcessor_Config(), true);
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          cdetectorlibJNI.delete_CTripProcessor_Config(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    protected void finalize() {
      delete();
    }

    public String getCountryCode() {
      return cdetectorlibJNI.CTripProcessor_Config_countryCode_get(swigCPtr, this);
    }

    public String getDeviceType() {
      return cdetectorlibJNI.CTripProcessor_Config_deviceType_get(swigCPtr, this);
    }

    public boolean getEnableSensorFusionSampling() {
      return cdetectorlibJNI.CTripProcessor_Config_enableSensorFusionSampling_get(swigCPtr, this);
    }

    /**
     * A zero handle comes back as null; otherwise the result is wrapped with ownership false, so
     * releasing that wrapper frees nothing. getSensors works the same way.
     */
    public CLoggerConfig getLoggerConfig() {
      long cPtr = cdetectorlibJNI.CTripProcessor_Config_loggerConfig_get(swigCPtr, this);
      return (cPtr == 0) ? null : new CLoggerConfig(cPtr, false);
    }

    public CSensors getSensors() {
      long cPtr = cdetectorlibJNI.CTripProcessor_Config_sensors_get(swigCPtr, this);
      return (cPtr == 0) ? null : new CSensors(cPtr, false);
    }

    public void setCountryCode(String value) {
      cdetectorlibJNI.CTripProcessor_Config_countryCode_set(swigCPtr, this, value);
    }

    public void setDeviceType(String value) {
      cdetectorlibJNI.CTripProcessor_Config_deviceType_set(swigCPtr, this, value);
    }

    public void setEnableSensorFusionSampling(boolean value) {
      cdetectorlibJNI.CTripProcessor_Config_enableSensorFusionSampling_set(swigCPtr, this, value);
    }

    /**
     * The value goes down as handle plus wrapper; setSensors follows the same pattern.
     */
    public void setLoggerConfig(CLoggerConfig value) {
      cdetectorlibJNI.CTripProcessor_Config_loggerConfig_set(swigCPtr, this, CLoggerConfig.getCPtr(value), value);
    }

    public void setSensors(CSensors value) {
      cdetectorlibJNI.CTripProcessor_Config_sensors_set(swigCPtr, this, CSensors.getCPtr(value), value);
    }

  }

  /**
   * Builds the processor from a Config and a Callback, each sent as handle and wrapper, with
   * getCPtr giving 0 for null, and owns the result.
   */
  public CTripProcessor(CTripProcessor.Config config, CTripProcessor.Callback callback) {
    this(cdetectorlibJNI.new_CTripProcessor(CTripProcessor.Config.getCPtr(config), config, CTripProcessor.Callback.getCPtr(callback), callback), true);
  }

}
