/*
 * Lists the reasons a trip may end and gives each one a numeric value, which swigValue reads and
 * swigToEnum maps back.
 */
package com.gallevo.sdk.swig;

public enum CTripEndReason {
  UNKNOWN,
  MANUAL,
  WALKING,
  TIMEOUT,
  OTHER;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the value as an array index first, so MANUAL (1) is found in one step. Otherwise it
   * scans every constant, and an unknown value such as 5 throws IllegalArgumentException.
   */
  public static CTripEndReason swigToEnum(int swigValue) {
    CTripEndReason[] swigValues = CTripEndReason.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CTripEndReason swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CTripEndReason.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CTripEndReason() {
    // Every constant uses this constructor, so SwigNext counts up from 0 and the values run from
    // UNKNOWN at 0 to OTHER at 4.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CTripEndReason(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CTripEndReason(CTripEndReason swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  static class SwigNext {
    private static int next = 0;

    private SwigNext() {}
  }
}
