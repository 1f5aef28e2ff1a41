/*
 * Java handle to a native hard-turn event object, plus static helpers that convert the nested
 * TurnType to and from strings through the native library. An instance owns its native object when
 * built with the public constructor and frees it in delete; the static methods need no instance.
 */
package com.gallevo.sdk.swig;

public class CHardTurnEvent {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CHardTurnEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHardTurnEvent obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public static TurnType turnTypeFromString(String name) {
    // The native lookup returns an integer code, which swigToEnum maps to HARD_LEFT (0) or
    // HARD_RIGHT (1); any other code throws IllegalArgumentException.
    return TurnType.swigToEnum(cdetectorlibJNI.CHardTurnEvent_turnTypeFromString(name));
  }

  public static String turnTypeKey() {
    return cdetectorlibJNI.CHardTurnEvent_turnTypeKey();
  }

  public static String turnTypeToString(TurnType turn) {
    // A null turn throws NullPointerException before the native call.
    return cdetectorlibJNI.CHardTurnEvent_turnTypeToString(turn.swigValue());
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CHardTurnEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public CHardTurnEvent() {
    this(cdetectorlibJNI.new_CHardTurnEvent(), true);
  }

  public static enum TurnType {
    HARD_LEFT,
    HARD_RIGHT;

    public final int swigValue() {
      return swigValue;
    }

    public static TurnType swigToEnum(int swigValue) {
      TurnType[] swigValues = TurnType.class.getEnumConstants();
      // Both constants take implicit codes 0 and 1, matching their indexes, so valid codes resolve
      // here directly.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (TurnType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + TurnType.class + " with value " + swigValue);
    }

    private TurnType() {
      this.swigValue = SwigNext.next++;
    }

    private TurnType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private TurnType(TurnType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
