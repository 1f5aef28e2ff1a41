/*
 * Iterates GPS records of one type with the paging of DataStoreIterator, skipping fixes whose
 * horizontal accuracy exceeds the unusable threshold, and keeps the most recently returned fix in
 * lastItem.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;

public final class GpsIterator<T extends GPS> extends DataStoreIterator {
  private final boolean accurateOnly;
  public T lastItem;

  public GpsIterator(CentralDataStore dataStore, long start, long endTs, Class<T> klass) {
    super(dataStore, klass, start, endTs);
    lastItem = null;
    accurateOnly = true;
  }

  @Override
  protected final boolean filter(Record record) {
    GPS gps = (GPS) record;
    // A larger horizontal accuracy value means a worse fix, so fixes above the threshold are
    // skipped.
    return accurateOnly
        && gps.horizontalAccuracy > TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS;
  }

  public final Object next() {
    return nextItem();
  }

  public final T nextItem() {
    // lastItem is updated only when a fix is returned, not when fixes are skipped by filter.
    lastItem = (T) super.nextItem();
    return lastItem;
  }
}
