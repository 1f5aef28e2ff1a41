package com.dornezo.driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dornezo.driver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "4.0";
  public static final String USER_ID_KEY = "iDriverId";
  public static final String USER_TYPE = "Driver";
}
