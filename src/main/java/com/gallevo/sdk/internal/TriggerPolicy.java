package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

/**
 * fromValue maps 0, 1 and 2 back to constants. Any other integer gives null, which callers must
 * handle.
 */
public enum TriggerPolicy implements ValueProvider {
  Never(0),
  SpecialCase(1),
  Always(2),
  ;

  public final int value;

  TriggerPolicy(int value) {
    this.value = value;
  }

  /**
   * Find the enum by integral value, or {@code null} if none matches.
   */
  @Nullable
  public static TriggerPolicy fromValue(int value) {
    switch (value) {
      case 0:
        return Never;
      case 1:
        return SpecialCase;
      case 2:
        return Always;
      default:
        return null;
    }
  }

  /**
   * Gets the integral value of the enum.
   */
  @Override
  public final int getValue() {
    return value;
  }
}
