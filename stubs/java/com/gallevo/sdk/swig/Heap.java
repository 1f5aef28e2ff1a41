// Part of the stand-in for the native detector library `zdcd` (see cdetectorlibJNI): the table of
// "native" objects. A handle (the long SWIG passes as a C pointer) maps to a plain Java object;
// 0 is the null pointer.
package com.gallevo.sdk.swig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Heap {
  private static final ConcurrentHashMap<Long, Object> objects = new ConcurrentHashMap<Long, Object>();
  private static final AtomicLong next = new AtomicLong(1);

  private Heap() {
  }

  static long alloc(Object object) {
    long handle = next.getAndIncrement();
    objects.put(handle, object);
    return handle;
  }

  /** Dereferences a handle; 0 or a freed handle is a null or dangling pointer. */
  @SuppressWarnings("unchecked")
  static <T> T get(long handle) {
    Object object = objects.get(handle);
    if (object == null) {
      throw new NullPointerException(handle == 0 ? "null pointer" : "dangling pointer " + handle);
    }
    return (T) object;
  }

  /** Frees a handle; freeing an owner frees the members it owns (Structs.Owner). */
  static void free(long handle) {
    Object object = objects.remove(handle);
    if (object instanceof Structs.Owner) {
      ((Structs.Owner) object).freeMembers();
    }
  }
}
