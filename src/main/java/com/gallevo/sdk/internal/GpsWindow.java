/*
 * Holds the first and last GPS fixes of a window with their timestamps, which stay -1 until the
 * matching setter runs.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;

public final class GpsWindow {
  public GPS startGps;
  public GPS endGps;
  public long startTime = -1;
  public long endTime = -1;

  public final void setStartGps(GPS gps) {
    this.startTime = gps.timestamp;
    this.startGps = gps;
  }

  public final void setEndGps(GPS gps) {
    this.endTime = gps.timestamp;
    this.endGps = gps;
  }
}
