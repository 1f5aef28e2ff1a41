/*
 * Stores string features of a trip as key-value pairs behind the handle swigCPtr, forwarding each
 * operation to cdetectorlibJNI.
 */
package com.gallevo.sdk.swig;

public class CTripFeatures {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CTripFeatures(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CTripFeatures obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CTripFeatures(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Key comes first, then value; both are strings, so swapping them still compiles.
   */
  public void add(String key, String value) {
    cdetectorlibJNI.CTripFeatures_add(swigCPtr, this, key, value);
  }

  public boolean hasKey(String key) {
    return cdetectorlibJNI.CTripFeatures_hasKey(swigCPtr, this, key);
  }

  /**
   * Returns a new CStringList owned by the caller, released by its delete or by finalize.
   */
  public CStringList keys() {
    return new CStringList(cdetectorlibJNI.CTripFeatures_keys(swigCPtr, this), true);
  }

  public String value(String key) {
    return cdetectorlibJNI.CTripFeatures_value(swigCPtr, this, key);
  }

  public CTripFeatures() {
    this(cdetectorlibJNI.new_CTripFeatures(), true);
  }

}
