/*
 * Logging severities ordered from debug to error, numbered 0 to 3 by declaration and passed to the
 * native logger configuration as those integers.
 */
package com.gallevo.sdk.swig;

public enum CLogLevel {
  LOGLEVEL_DEBUG,
  LOGLEVEL_INFO,
  LOGLEVEL_WARN,
  LOGLEVEL_ERROR;

  public final int swigValue() {
    return swigValue;
  }

  public static CLogLevel swigToEnum(int swigValue) {
    CLogLevel[] swigValues = CLogLevel.class.getEnumConstants();
    // Code 2 hits LOGLEVEL_WARN by index; since no constant sets an explicit code, any value
    // outside 0 to 3 also misses the scan and throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CLogLevel swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CLogLevel.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CLogLevel() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CLogLevel(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CLogLevel(CLogLevel swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
