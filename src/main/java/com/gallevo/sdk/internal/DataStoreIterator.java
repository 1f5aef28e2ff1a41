/*
 * Iterates the records of one type with timestamps from start to endTs, loading them from the data
 * store in pages of 2000 and fetching the next page only when the current one is used up. hasNext
 * skips the records that filter accepts, and filter accepts none unless a subclass overrides it.
 * next and nextItem do no paging or filtering themselves, so hasNext has to be called before each
 * next.
 */
package com.gallevo.sdk.internal;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataStoreIterator<T extends Record> implements Iterator {
  private final CentralDataStore store;
  private final Class<T> type;
  private final long endTimestamp;
  private final int pageSize;

  public List<T> items;
  private int index = 0;

  public DataStoreIterator(CentralDataStore dataStore, Class<T> klass, long start, long endTs) {
    store = dataStore;
    type = klass;
    endTimestamp = endTs;
    pageSize = 2000;
    items = store.getRange(klass, start, endTs, 2000);
  }

  /**
   * Loads the next page when index has reached the end of the current one, then reports whether a
   * current item exists.
   */
  private boolean advanceBatch() {
    if (items == null) {
      return false;
    }
    if (index == items.size()) {
      // An empty page marks the end. items stays empty, so later calls keep returning false.
      if (!items.isEmpty()) {
        // The next page starts at the last item's timestamp and skips the items of it that this
        // page holds, which relies on getRange returning ascending timestamps, then rowids.
        long nextTs = items.get(items.size() - 1).timestamp;
        int seen = 0;
        while (seen < items.size() && items.get(items.size() - 1 - seen).timestamp == nextTs) {
          seen++;
        }
        // Example: a page ending with timestamps 5, 7, 7 gives nextTs 7 and seen 2. The query asks
        // for 2002 rows from 7 and starts at index 2, past the two rows already returned.
        items = store.getRange(type, nextTs, endTimestamp, pageSize + seen);
        index = seen;
      }
    }
    return index < items.size();
  }

  @Override
  public boolean hasNext() {
    // advanceBatch is called on every step, so skipped records can cross page boundaries.
    while(advanceBatch() && filter(items.get(index))) {
      index++;
    }
    return advanceBatch();
  }

  /**
   * Returning true drops the record from iteration.
   */
  protected boolean filter(T t) {
    return false;
  }

  @Override
  public Object next() {
    return nextItem();
  }

  public T nextItem() {
    // Throws at the end of a page even if more pages exist, because paging happens only in
    // hasNext.
    if (index >= items.size()) {
      throw new NoSuchElementException("No datapoint to iterate");
    }
    T t = items.get(index);
    index += 1;
    return t;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Remove not supported when iterating datastore");
  }
}
