package com.gallevo.sdk.swig;

import java.util.ArrayList;

/**
 * A list of motion samples returned by CDataSource.getMotion.
 */
public class CMotionList {
  private final ArrayList<CMotion> items;

  public CMotionList(int capacity) {
    items = new ArrayList<>(capacity);
  }

  public void add(CMotion motion) {
    items.add(motion);
  }
}
