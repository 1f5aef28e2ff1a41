/*
 * Star ratings one to five plus NA, each carrying an explicit integer code used across the native
 * boundary.
 */
package com.gallevo.sdk.swig;

public enum CEventRating {
  NA(-1),
  ONE(1),
  TWO(2),
  THREE(3),
  FOUR(4),
  FIVE(5);

  public final int swigValue() {
    return swigValue;
  }

  public static CEventRating swigToEnum(int swigValue) {
    CEventRating[] swigValues = CEventRating.class.getEnumConstants();
    // Array positions run NA, ONE to FIVE, so codes 1 to 5 match their index and resolve here; -1
    // fails the range test and the scan finds NA, while 0 matches nothing and throws
    // IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CEventRating swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CEventRating.class + " with value " + swigValue);
  }

  private CEventRating() {
    this.swigValue = SwigNext.next++;
  }

  private CEventRating(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private CEventRating(CEventRating swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
