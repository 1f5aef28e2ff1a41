package com.gallevo.sdk.swig;

/**
 * Stored GPS and motion the detector library may ask for by time range. It lives on the Java side
 * only: there is no native peer, so getCPtr gives 0 and the library calls the object it is given.
 */
public abstract class CDataSource {
  protected static long getCPtr(CDataSource obj) {
    return 0;
  }

  public abstract CGpsList getGps(long from, long to, boolean primaryOnly, int limit);

  public abstract CMotionList getMotion(long from, long to, boolean primaryOnly, int limit);
}
