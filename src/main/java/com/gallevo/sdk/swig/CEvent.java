/*
 * Java handle to a native event record holding a time span, start and end coordinates, type,
 * severity, a data string and a detector id. Every accessor forwards the stored native pointer to
 * cdetectorlibJNI, converting the enum fields through their swigValue codes. The handle either
 * owns the native record and frees it in delete, or merely views one held elsewhere, as with
 * elements fetched from CEventList.
 */
package com.gallevo.sdk.swig;

public class CEvent {
  /**
   * Address of the native record; zero after delete, and getCPtr reports zero for a null handle.
   */
  private transient long swigCPtr;
  /**
   * True only when this handle must free the native record; cleared before the free so the record
   * is released at most once.
   */
  protected transient boolean swigCMemOwn;

  protected CEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CEvent obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees the native record only if owned, then zeroes the pointer either way, so a second call or
   * the later finalize does nothing further.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void setData(String value) {
    cdetectorlibJNI.CEvent_data_set(swigCPtr, this, value);
  }

  public String getData() {
    return cdetectorlibJNI.CEvent_data_get(swigCPtr, this);
  }

  public void setEventDetectorId(String value) {
    cdetectorlibJNI.CEvent_eventDetectorId_set(swigCPtr, this, value);
  }

  public String getEventDetectorId() {
    return cdetectorlibJNI.CEvent_eventDetectorId_get(swigCPtr, this);
  }

  public void setEventType(CEventType value) {
    cdetectorlibJNI.CEvent_eventType_set(swigCPtr, this, value.swigValue());
  }

  public CEventType getEventType() {
    // Throws IllegalArgumentException if the native side returns a code with no CEventType
    // constant.
    return CEventType.swigToEnum(cdetectorlibJNI.CEvent_eventType_get(swigCPtr, this));
  }

  public void setLatitudeEnd(double value) {
    cdetectorlibJNI.CEvent_latitudeEnd_set(swigCPtr, this, value);
  }

  public double getLatitudeEnd() {
    return cdetectorlibJNI.CEvent_latitudeEnd_get(swigCPtr, this);
  }

  public void setLatitudeStart(double value) {
    cdetectorlibJNI.CEvent_latitudeStart_set(swigCPtr, this, value);
  }

  public double getLatitudeStart() {
    return cdetectorlibJNI.CEvent_latitudeStart_get(swigCPtr, this);
  }

  public void setLongitudeEnd(double value) {
    cdetectorlibJNI.CEvent_longitudeEnd_set(swigCPtr, this, value);
  }

  public double getLongitudeEnd() {
    return cdetectorlibJNI.CEvent_longitudeEnd_get(swigCPtr, this);
  }

  public void setLongitudeStart(double value) {
    cdetectorlibJNI.CEvent_longitudeStart_set(swigCPtr, this, value);
  }

  public double getLongitudeStart() {
    return cdetectorlibJNI.CEvent_longitudeStart_get(swigCPtr, this);
  }

  public void setSeverity(CEventSeverity value) {
    cdetectorlibJNI.CEvent_severity_set(swigCPtr, this, value.swigValue());
  }

  public CEventSeverity getSeverity() {
    return CEventSeverity.swigToEnum(cdetectorlibJNI.CEvent_severity_get(swigCPtr, this));
  }

  public void setTimestamp(long value) {
    cdetectorlibJNI.CEvent_timestamp_set(swigCPtr, this, value);
  }

  public long getTimestamp() {
    return cdetectorlibJNI.CEvent_timestamp_get(swigCPtr, this);
  }

  public void setTimestampEnd(long value) {
    cdetectorlibJNI.CEvent_timestampEnd_set(swigCPtr, this, value);
  }

  public long getTimestampEnd() {
    return cdetectorlibJNI.CEvent_timestampEnd_get(swigCPtr, this);
  }

  public CEvent() {
    this(cdetectorlibJNI.new_CEvent__SWIG_0(), true);
  }

  /**
   * Passing a null eventType or severity throws NullPointerException while reading its swigValue,
   * before any native record is made.
   */
  public CEvent(long timestamp, long timestampEnd, CEventType eventType, double latitudeStart, double longitudeStart, double latitudeEnd, double longitudeEnd, CEventSeverity severity, String data, String eventDetectorId) {
    this(cdetectorlibJNI.new_CEvent__SWIG_1(timestamp, timestampEnd, eventType.swigValue(), latitudeStart, longitudeStart, latitudeEnd, longitudeEnd, severity.swigValue(), data, eventDetectorId), true);
  }

}
