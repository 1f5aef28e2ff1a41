/*
 * Translates integer result codes for enabling a component to Java constants and back; swigValue
 * gives the code passed to native calls and swigToEnum recovers the constant.
 */
package com.gallevo.sdk.swig;

public enum CComponentEnableStatus {
  OK,
  ERR_COMPONENT_NOT_SUPPORTED,
  ERR_COMPONENT_ALREADY_ENABLED,
  ERR_TRIP_IN_PROGRESS,
  ERR_OTHER;

  public final int swigValue() {
    return swigValue;
  }

  public static CComponentEnableStatus swigToEnum(int swigValue) {
    CComponentEnableStatus[] swigValues = CComponentEnableStatus.class.getEnumConstants();
    // With implicit numbering OK is 0 through ERR_OTHER at 4, so this index shortcut hits for
    // every declared code, e.g. 2 yields ERR_COMPONENT_ALREADY_ENABLED; out-of-range input such as
    // -1 also misses the scan and ends in IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CComponentEnableStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CComponentEnableStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CComponentEnableStatus() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CComponentEnableStatus(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CComponentEnableStatus(CComponentEnableStatus swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
