/*
 * Java handle to a native growable list of CEvent, used as the events field of CEventData. Calls
 * forward this list's pointer, plus an element's pointer where one is passed, to cdetectorlibJNI;
 * handles from the public constructors own the storage and free it in delete.
 */
package com.gallevo.sdk.swig;

public class CEventList {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CEventList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CEventList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CEventList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public CEventList() {
    this(cdetectorlibJNI.new_CEventList__SWIG_0(), true);
  }

  public CEventList(long size) {
    this(cdetectorlibJNI.new_CEventList__SWIG_1(size), true);
  }

  public boolean isEmpty() {
    return cdetectorlibJNI.CEventList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    cdetectorlibJNI.CEventList_clear(swigCPtr, this);
  }

  public CEvent get(int i) {
    // Each call builds a fresh non-owning CEvent wrapper, so two calls for one index give distinct
    // Java objects, and deleting either frees nothing.
    return new CEvent(cdetectorlibJNI.CEventList_get(swigCPtr, this, i), false);
  }

  public void set(int i, CEvent obj) {
    cdetectorlibJNI.CEventList_set(swigCPtr, this, i, CEvent.getCPtr(obj), obj);
  }

  public void add(CEvent obj) {
    // Adding a null CEvent hands the native side pointer 0.
    cdetectorlibJNI.CEventList_add(swigCPtr, this, CEvent.getCPtr(obj), obj);
  }

  public long capacity() {
    return cdetectorlibJNI.CEventList_capacity(swigCPtr, this);
  }

  public void reserve(long capacity) {
    cdetectorlibJNI.CEventList_reserve(swigCPtr, this, capacity);
  }

  public long size() {
    return cdetectorlibJNI.CEventList_size(swigCPtr, this);
  }

}
