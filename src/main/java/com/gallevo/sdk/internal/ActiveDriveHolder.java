/*
 * Wraps a single public, mutable ActiveDriveInfo field that callers read and replace.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.ActiveDriveInfo;

public final class ActiveDriveHolder {
  public ActiveDriveInfo activeDriveInfo;
}
