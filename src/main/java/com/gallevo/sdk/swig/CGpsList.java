package com.gallevo.sdk.swig;

import java.util.ArrayList;

/**
 * A list of fixes returned by CDataSource.getGps.
 */
public class CGpsList {
  private final ArrayList<CGps> items;

  public CGpsList(int capacity) {
    items = new ArrayList<>(capacity);
  }

  public void add(CGps gps) {
    items.add(gps);
  }
}
