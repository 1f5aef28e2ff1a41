/*
 * Summarises a trip in an object behind the handle swigCPtr, holding a country code, a distance,
 * non-idle time in milliseconds and counts of left and right turns. Each getter and setter
 * forwards the handle and this to cdetectorlibJNI.
 */
package com.gallevo.sdk.swig;

public class CTripInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CTripInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CTripInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Clears ownership before the release call and zeroes the handle, so a repeat call or finalize
   * does nothing more.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CTripInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  public String getCountryCode() {
    return cdetectorlibJNI.CTripInfo_countryCode_get(swigCPtr, this);
  }

  public double getDistance() {
    return cdetectorlibJNI.CTripInfo_distance_get(swigCPtr, this);
  }

  public long getNonIdleTimeMillisecond() {
    return cdetectorlibJNI.CTripInfo_nonIdleTimeMillisecond_get(swigCPtr, this);
  }

  /**
   * Turn counts are Java shorts, which are signed with a maximum of 32767, so a larger int wraps
   * to a negative value when cast for the setters.
   */
  public short getNumTotalLeftTurns() {
    return cdetectorlibJNI.CTripInfo_numTotalLeftTurns_get(swigCPtr, this);
  }

  public short getNumTotalRightTurns() {
    return cdetectorlibJNI.CTripInfo_numTotalRightTurns_get(swigCPtr, this);
  }

  public void setCountryCode(String value) {
    cdetectorlibJNI.CTripInfo_countryCode_set(swigCPtr, this, value);
  }

  public void setDistance(double value) {
    cdetectorlibJNI.CTripInfo_distance_set(swigCPtr, this, value);
  }

  public void setNonIdleTimeMillisecond(long value) {
    cdetectorlibJNI.CTripInfo_nonIdleTimeMillisecond_set(swigCPtr, this, value);
  }

  public void setNumTotalLeftTurns(short value) {
    cdetectorlibJNI.CTripInfo_numTotalLeftTurns_set(swigCPtr, this, value);
  }

  public void setNumTotalRightTurns(short value) {
    cdetectorlibJNI.CTripInfo_numTotalRightTurns_set(swigCPtr, this, value);
  }

  public CTripInfo() {
    this(cdetectorlibJNI.new_CTripInfo(), true);
  }

}
