/*
 * Severity levels exchanged with the native library as the integer codes 0, 1 and 2.
 */
package com.gallevo.sdk.swig;

public enum CEventSeverity {
  NOT_AVAILABLE(0),
  LOW(1),
  HIGH(2);

  public final int swigValue() {
    return swigValue;
  }

  public static CEventSeverity swigToEnum(int swigValue) {
    CEventSeverity[] swigValues = CEventSeverity.class.getEnumConstants();
    // Every declared code equals its array index, so valid input always takes this direct path;
    // codes outside 0 to 2, e.g. 3, find no match in the scan either and throw
    // IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CEventSeverity swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CEventSeverity.class + " with value " + swigValue);
  }

  private CEventSeverity() {
    this.swigValue = SwigNext.next++;
  }

  private CEventSeverity(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private CEventSeverity(CEventSeverity swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
