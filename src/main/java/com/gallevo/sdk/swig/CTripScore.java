/*
 * Wraps a trip score object behind a handle: five event categories, each with a double score and a
 * CEventRating, plus an overall score. Every getter and setter reads or writes the underlying
 * field through cdetectorlibJNI on each call; nothing is cached in Java. Ratings cross as ints,
 * converted by swigToEnum on the way in and swigValue on the way out, and release follows the
 * once-only delete that finalize also calls.
 */
package com.gallevo.sdk.swig;

public class CTripScore {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected CTripScore(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CTripScore obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees at most once: the flag is cleared before the release call and the handle zeroed
   * afterwards, so repeat calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CTripScore(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  /**
   * Rating getters turn the stored int into a CEventRating with swigToEnum.
   */
  public CEventRating getHardBrakeRating() {
    return CEventRating.swigToEnum(cdetectorlibJNI.CTripScore_hardBrakeRating_get(swigCPtr, this));
  }

  public double getHardBrakeScore() {
    return cdetectorlibJNI.CTripScore_hardBrakeScore_get(swigCPtr, this);
  }

  public CEventRating getHardTurnRating() {
    return CEventRating.swigToEnum(cdetectorlibJNI.CTripScore_hardTurnRating_get(swigCPtr, this));
  }

  public double getHardTurnScore() {
    return cdetectorlibJNI.CTripScore_hardTurnScore_get(swigCPtr, this);
  }

  public CEventRating getOverspeedingRating() {
    return CEventRating.swigToEnum(cdetectorlibJNI.CTripScore_overspeedingRating_get(swigCPtr, this));
  }

  public double getOverspeedingScore() {
    return cdetectorlibJNI.CTripScore_overspeedingScore_get(swigCPtr, this);
  }

  public CEventRating getPhoneUseRating() {
    return CEventRating.swigToEnum(cdetectorlibJNI.CTripScore_phoneUseRating_get(swigCPtr, this));
  }

  public double getPhoneUseScore() {
    return cdetectorlibJNI.CTripScore_phoneUseScore_get(swigCPtr, this);
  }

  public CEventRating getRapidAccelerationRating() {
    return CEventRating.swigToEnum(cdetectorlibJNI.CTripScore_rapidAccelerationRating_get(swigCPtr, this));
  }

  public double getRapidAccelerationScore() {
    return cdetectorlibJNI.CTripScore_rapidAccelerationScore_get(swigCPtr, this);
  }

  /**
   * Overall score is stored as its own field; nothing here derives it from the five category
   * scores.
   */
  public double getGallevoScore() {
    return cdetectorlibJNI.CTripScore_gallevoScore_get(swigCPtr, this);
  }

  /**
   * Rating setters send value.swigValue(), so a null rating throws NullPointerException before
   * anything is written.
   */
  public void setHardBrakeRating(CEventRating value) {
    cdetectorlibJNI.CTripScore_hardBrakeRating_set(swigCPtr, this, value.swigValue());
  }

  public void setHardBrakeScore(double value) {
    cdetectorlibJNI.CTripScore_hardBrakeScore_set(swigCPtr, this, value);
  }

  public void setHardTurnRating(CEventRating value) {
    cdetectorlibJNI.CTripScore_hardTurnRating_set(swigCPtr, this, value.swigValue());
  }

  public void setHardTurnScore(double value) {
    cdetectorlibJNI.CTripScore_hardTurnScore_set(swigCPtr, this, value);
  }

  public void setOverspeedingRating(CEventRating value) {
    cdetectorlibJNI.CTripScore_overspeedingRating_set(swigCPtr, this, value.swigValue());
  }

  public void setOverspeedingScore(double value) {
    cdetectorlibJNI.CTripScore_overspeedingScore_set(swigCPtr, this, value);
  }

  public void setPhoneUseRating(CEventRating value) {
    cdetectorlibJNI.CTripScore_phoneUseRating_set(swigCPtr, this, value.swigValue());
  }

  public void setPhoneUseScore(double value) {
    cdetectorlibJNI.CTripScore_phoneUseScore_set(swigCPtr, this, value);
  }

  public void setRapidAccelerationRating(CEventRating value) {
    cdetectorlibJNI.CTripScore_rapidAccelerationRating_set(swigCPtr, this, value.swigValue());
  }

  public void setRapidAccelerationScore(double value) {
    cdetectorlibJNI.CTripScore_rapidAccelerationScore_set(swigCPtr, this, value);
  }

  public void setGallevoScore(double value) {
    cdetectorlibJNI.CTripScore_gallevoScore_set(swigCPtr, this, value);
  }

  /**
   * Allocates a fresh score owned by this wrapper.
   */
  public CTripScore() {
    this(cdetectorlibJNI.new_CTripScore(), true);
  }

}
