/*
 * Java handle to a native record pairing a detector id with a CEventList of events, freed through
 * delete when this handle owns it.
 */
package com.gallevo.sdk.swig;

public class CEventData {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CEventData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CEventData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CEventData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setDetectorId(String value) {
    cdetectorlibJNI.CEventData_detectorId_set(swigCPtr, this, value);
  }

  public String getDetectorId() {
    return cdetectorlibJNI.CEventData_detectorId_get(swigCPtr, this);
  }

  public void setEvents(CEventList value) {
    // A null list is passed to the native side as pointer 0.
    cdetectorlibJNI.CEventData_events_set(swigCPtr, this, CEventList.getCPtr(value), value);
  }

  public CEventList getEvents() {
    long cPtr = cdetectorlibJNI.CEventData_events_get(swigCPtr, this);
    // The returned list is a non-owning view, so its delete frees nothing; a zero native pointer
    // gives null instead.
    return (cPtr == 0) ? null : new CEventList(cPtr, false);
  }

  public CEventData() {
    this(cdetectorlibJNI.new_CEventData(), true);
  }

}
