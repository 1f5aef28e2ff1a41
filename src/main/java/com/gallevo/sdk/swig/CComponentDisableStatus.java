/*
 * Maps integer result codes for disabling a component onto Java constants and back: swigValue
 * yields a constant's code and swigToEnum resolves a code to its constant.
 */
package com.gallevo.sdk.swig;

public enum CComponentDisableStatus {
  OK,
  ERR_COMPONENT_NOT_SUPPORTED,
  ERR_COMPONENT_NOT_ENABLED,
  ERR_TRIP_IN_PROGRESS,
  ERR_OTHER;

  public final int swigValue() {
    return swigValue;
  }

  public static CComponentDisableStatus swigToEnum(int swigValue) {
    CComponentDisableStatus[] swigValues = CComponentDisableStatus.class.getEnumConstants();
    // Constants take codes 0 to 4 in declaration order, so a code equals its array index and
    // resolves directly, e.g. 3 gives ERR_TRIP_IN_PROGRESS; the scan below covers explicit codes,
    // and an unmatched code such as 7 throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CComponentDisableStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CComponentDisableStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CComponentDisableStatus() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CComponentDisableStatus(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CComponentDisableStatus(CComponentDisableStatus swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
