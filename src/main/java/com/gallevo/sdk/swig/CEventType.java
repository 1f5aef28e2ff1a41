/*
 * Event kinds numbered implicitly from Unknown at 0 to PhoneTap at 9, converted to and from those
 * native integer codes.
 */
package com.gallevo.sdk.swig;

public enum CEventType {
  Unknown,
  AggressiveAcceleration,
  DeviceInMount,
  HardBrake,
  OverSpeeding,
  PhoneUse,
  Collision,
  NearCollision,
  HardTurn,
  PhoneTap;

  public final int swigValue() {
    return swigValue;
  }

  public static CEventType swigToEnum(int swigValue) {
    CEventType[] swigValues = CEventType.class.getEnumConstants();
    // Since numbering follows declaration order, code 3 lands on HardBrake by index; a value such
    // as 10 or -1 runs the scan without a match and throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CEventType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CEventType.class + " with value " + swigValue);
  }

  private CEventType() {
    this.swigValue = SwigNext.next++;
  }

  private CEventType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private CEventType(CEventType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
