/*
 * Exposes a list of strings held behind the handle swigCPtr, with each operation forwarded to
 * cdetectorlibJNI. CTripFeatures.keys returns one of these, owned by the wrapper it returns.
 */
package com.gallevo.sdk.swig;

public class CStringList {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CStringList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CStringList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Releases the list at most once; lists returned by CTripFeatures.keys are owned, so they are
   * released here or through finalize.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CStringList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  public void add(String value) {
    cdetectorlibJNI.CStringList_add(swigCPtr, this, value);
  }

  public long capacity() {
    return cdetectorlibJNI.CStringList_capacity(swigCPtr, this);
  }

  public void clear() {
    cdetectorlibJNI.CStringList_clear(swigCPtr, this);
  }

  /**
   * The index is an int while size returns a long, so a loop bound taken from size needs a cast
   * before calling get or set.
   */
  public String get(int index) {
    return cdetectorlibJNI.CStringList_get(swigCPtr, this, index);
  }

  public boolean isEmpty() {
    return cdetectorlibJNI.CStringList_isEmpty(swigCPtr, this);
  }

  public void reserve(long ncapacity) {
    cdetectorlibJNI.CStringList_reserve(swigCPtr, this, ncapacity);
  }

  public void set(int index, String value) {
    cdetectorlibJNI.CStringList_set(swigCPtr, this, index, value);
  }

  public long size() {
    return cdetectorlibJNI.CStringList_size(swigCPtr, this);
  }

  public CStringList() {
    this(cdetectorlibJNI.new_CStringList__SWIG_0(), true);
  }

  public CStringList(long capacity) {
    this(cdetectorlibJNI.new_CStringList__SWIG_1(capacity), true);
  }

}
