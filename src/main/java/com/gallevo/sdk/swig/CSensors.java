/*
 * Records which sensors are available (accelerometer, GPS, gravity, gyroscope, magnetometer and
 * proximity) as six boolean flags held in an object behind the handle swigCPtr. Every getter and
 * setter forwards the handle and this to cdetectorlibJNI. The no-argument constructor creates and
 * owns the object, delete releases it once, and finalize calls delete.
 */
package com.gallevo.sdk.swig;

public class CSensors {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CSensors(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CSensors obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Clears ownership before calling delete_CSensors and zeroes the handle, so repeated calls,
   * including the one from finalize, release the object at most once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CSensors(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  public boolean getAccelerometerAvailable() {
    return cdetectorlibJNI.CSensors_accelerometerAvailable_get(swigCPtr, this);
  }

  public boolean getGpsAvailable() {
    return cdetectorlibJNI.CSensors_gpsAvailable_get(swigCPtr, this);
  }

  public boolean getGravityAvailable() {
    return cdetectorlibJNI.CSensors_gravityAvailable_get(swigCPtr, this);
  }

  public boolean getGyroscopeAvailable() {
    return cdetectorlibJNI.CSensors_gyroscopeAvailable_get(swigCPtr, this);
  }

  public boolean getMagnetometerAvailable() {
    return cdetectorlibJNI.CSensors_magnetometerAvailable_get(swigCPtr, this);
  }

  public boolean getProximityAvailable() {
    return cdetectorlibJNI.CSensors_proximityAvailable_get(swigCPtr, this);
  }

  public void setAccelerometerAvailable(boolean value) {
    cdetectorlibJNI.CSensors_accelerometerAvailable_set(swigCPtr, this, value);
  }

  public void setGpsAvailable(boolean value) {
    cdetectorlibJNI.CSensors_gpsAvailable_set(swigCPtr, this, value);
  }

  public void setGravityAvailable(boolean value) {
    cdetectorlibJNI.CSensors_gravityAvailable_set(swigCPtr, this, value);
  }

  public void setGyroscopeAvailable(boolean value) {
    cdetectorlibJNI.CSensors_gyroscopeAvailable_set(swigCPtr, this, value);
  }

  public void setMagnetometerAvailable(boolean value) {
    cdetectorlibJNI.CSensors_magnetometerAvailable_set(swigCPtr, this, value);
  }

  public void setProximityAvailable(boolean value) {
    cdetectorlibJNI.CSensors_proximityAvailable_set(swigCPtr, this, value);
  }

  /**
   * This is the only public way to get a fresh object; the flags start at whatever
   * cdetectorlibJNI.new_CSensors gives them.
   */
  public CSensors() {
    this(cdetectorlibJNI.new_CSensors(), true);
  }

}
