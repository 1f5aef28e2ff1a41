/*
 * Holds one motion sample (acceleration, gyroscope, pitch, roll, yaw, a quaternion, a proximity
 * flag and a timestamp) in an object reached through the handle swigCPtr, and keeps no copy of the
 * values in Java fields. Each getter and setter passes that handle, plus this, to a matching
 * static method of cdetectorlibJNI. The public constructors obtain a new handle from
 * cdetectorlibJNI and mark this wrapper as its owner, while the protected constructor wraps an
 * existing handle with whatever ownership the caller states. delete releases an owned object once
 * and zeroes the handle, and finalize calls delete.
 */
package com.gallevo.sdk.swig;

public class CMotion {
  /**
   * Handle of the object behind this wrapper; delete sets it to 0.
   */
  private transient long swigCPtr;
  /**
   * True only while this wrapper is responsible for releasing the object; a wrapper built with
   * false never releases it.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing handle without creating anything; cMemoryOwn decides whether delete will
   * release it.
   */
  protected CMotion(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets other wrappers pass this object's handle onward; a null wrapper maps to handle 0 instead
   * of throwing.
   */
  protected static long getCPtr(CMotion obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Synchronized so that two callers, or a caller and finalize, cannot both see an owned non-zero
   * handle and release it twice. Ownership is cleared before the release call, and the handle is
   * zeroed even when not owned, so any later call does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CMotion(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Runs delete when the wrapper is collected, so an owned object that was never released
   * explicitly is released then; after an explicit delete this does nothing.
   */
  @Override
  protected void finalize() {
    delete();
  }

  public double getAccelerationX() {
    return cdetectorlibJNI.CMotion_accelerationX_get(swigCPtr, this);
  }

  public double getAccelerationY() {
    return cdetectorlibJNI.CMotion_accelerationY_get(swigCPtr, this);
  }

  public double getAccelerationZ() {
    return cdetectorlibJNI.CMotion_accelerationZ_get(swigCPtr, this);
  }

  public double getGyroscopeX() {
    return cdetectorlibJNI.CMotion_gyroscopeX_get(swigCPtr, this);
  }

  public double getGyroscopeY() {
    return cdetectorlibJNI.CMotion_gyroscopeY_get(swigCPtr, this);
  }

  public double getGyroscopeZ() {
    return cdetectorlibJNI.CMotion_gyroscopeZ_get(swigCPtr, this);
  }

  public double getPitch() {
    return cdetectorlibJNI.CMotion_pitch_get(swigCPtr, this);
  }

  public boolean getProximity() {
    return cdetectorlibJNI.CMotion_proximity_get(swigCPtr, this);
  }

  public double getQuaternionW() {
    return cdetectorlibJNI.CMotion_quaternionW_get(swigCPtr, this);
  }

  public double getQuaternionX() {
    return cdetectorlibJNI.CMotion_quaternionX_get(swigCPtr, this);
  }

  public double getQuaternionY() {
    return cdetectorlibJNI.CMotion_quaternionY_get(swigCPtr, this);
  }

  public double getQuaternionZ() {
    return cdetectorlibJNI.CMotion_quaternionZ_get(swigCPtr, this);
  }

  public double getRoll() {
    return cdetectorlibJNI.CMotion_roll_get(swigCPtr, this);
  }

  public long getTimestamp() {
    return cdetectorlibJNI.CMotion_timestamp_get(swigCPtr, this);
  }

  public double getYaw() {
    return cdetectorlibJNI.CMotion_yaw_get(swigCPtr, this);
  }

  public void setAccelerationX(double value) {
    cdetectorlibJNI.CMotion_accelerationX_set(swigCPtr, this, value);
  }

  public void setAccelerationY(double value) {
    cdetectorlibJNI.CMotion_accelerationY_set(swigCPtr, this, value);
  }

  public void setAccelerationZ(double value) {
    cdetectorlibJNI.CMotion_accelerationZ_set(swigCPtr, this, value);
  }

  public void setGyroscopeX(double value) {
    cdetectorlibJNI.CMotion_gyroscopeX_set(swigCPtr, this, value);
  }

  public void setGyroscopeY(double value) {
    cdetectorlibJNI.CMotion_gyroscopeY_set(swigCPtr, this, value);
  }

  public void setGyroscopeZ(double value) {
    cdetectorlibJNI.CMotion_gyroscopeZ_set(swigCPtr, this, value);
  }

  public void setPitch(double value) {
    cdetectorlibJNI.CMotion_pitch_set(swigCPtr, this, value);
  }

  public void setProximity(boolean value) {
    cdetectorlibJNI.CMotion_proximity_set(swigCPtr, this, value);
  }

  public void setQuaternionW(double value) {
    cdetectorlibJNI.CMotion_quaternionW_set(swigCPtr, this, value);
  }

  public void setQuaternionX(double value) {
    cdetectorlibJNI.CMotion_quaternionX_set(swigCPtr, this, value);
  }

  public void setQuaternionY(double value) {
    cdetectorlibJNI.CMotion_quaternionY_set(swigCPtr, this, value);
  }

  public void setQuaternionZ(double value) {
    cdetectorlibJNI.CMotion_quaternionZ_set(swigCPtr, this, value);
  }

  public void setRoll(double value) {
    cdetectorlibJNI.CMotion_roll_set(swigCPtr, this, value);
  }

  public void setTimestamp(long value) {
    cdetectorlibJNI.CMotion_timestamp_set(swigCPtr, this, value);
  }

  public void setYaw(double value) {
    cdetectorlibJNI.CMotion_yaw_set(swigCPtr, this, value);
  }

  public CMotion() {
    this(cdetectorlibJNI.new_CMotion__SWIG_0(), true);
  }

  /**
   * The argument order does not follow the field groups: roll and yaw come after the four
   * quaternion components, with proximity and timestamp last. Swapping two doubles still compiles
   * but stores the values in the wrong fields.
   */
  public CMotion(double accelerationX, double accelerationY, double accelerationZ, double gyroscopeX, double gyroscopeY, double gyroscopeZ, double pitch, double quaternionW, double quaternionX, double quaternionY, double quaternionZ, double roll, double yaw, boolean proximity, long timestamp) {
    this(cdetectorlibJNI.new_CMotion__SWIG_1(accelerationX, accelerationY, accelerationZ, gyroscopeX, gyroscopeY, gyroscopeZ, pitch, quaternionW, quaternionX, quaternionY, quaternionZ, roll, yaw, proximity, timestamp), true);
  }

  /**
   * Copies other into a new object owned by this wrapper; getCPtr turns a null other into handle
   * 0, which is passed on unchanged.
   */
  public CMotion(CMotion other) {
    this(cdetectorlibJNI.new_CMotion__SWIG_2(CMotion.getCPtr(other), other), true);
  }

}
