/*
 * Java handle to a native growable list of CEventData; each operation forwards the list pointer
 * and, where an element is passed, that element's pointer to cdetectorlibJNI. Lists made by either
 * public constructor own their native storage and release it in delete or finalize.
 */
package com.gallevo.sdk.swig;

public class CEventDataList {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CEventDataList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CEventDataList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CEventDataList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public CEventDataList() {
    this(cdetectorlibJNI.new_CEventDataList__SWIG_0(), true);
  }

  public CEventDataList(long size) {
    this(cdetectorlibJNI.new_CEventDataList__SWIG_1(size), true);
  }

  public boolean isEmpty() {
    return cdetectorlibJNI.CEventDataList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    cdetectorlibJNI.CEventDataList_clear(swigCPtr, this);
  }

  public CEventData get(int i) {
    // Wraps the native element without ownership, so deleting the returned CEventData frees
    // nothing; the index is an int although size returns a long.
    return new CEventData(cdetectorlibJNI.CEventDataList_get(swigCPtr, this, i), false);
  }

  public void set(int i, CEventData obj) {
    // A null element is sent as pointer 0 via CEventData.getCPtr.
    cdetectorlibJNI.CEventDataList_set(swigCPtr, this, i, CEventData.getCPtr(obj), obj);
  }

  public void add(CEventData obj) {
    // A null element is sent as pointer 0 via CEventData.getCPtr.
    cdetectorlibJNI.CEventDataList_add(swigCPtr, this, CEventData.getCPtr(obj), obj);
  }

  public long capacity() {
    return cdetectorlibJNI.CEventDataList_capacity(swigCPtr, this);
  }

  public void reserve(long capacity) {
    cdetectorlibJNI.CEventDataList_reserve(swigCPtr, this, capacity);
  }

  public long size() {
    return cdetectorlibJNI.CEventDataList_size(swigCPtr, this);
  }

}
