package com.gallevo.sdk.internal;

public final class ApiInitializer {

  public static int d() {
    return 5;
  }

  /**
   * The float literal is widened to double, so this is not exactly 2.2352.
   */
  public static double e() {
    return 2.23520f;
  }

  public static int f() {
    return 300;
  }

  public static int g() {
    return 60;
  }
}
