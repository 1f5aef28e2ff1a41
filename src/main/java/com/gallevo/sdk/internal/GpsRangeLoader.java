package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;

/**
 * Reads stored fixes from the current driver's store.
 */
public final class GpsRangeLoader {

    /**
     * Fixes with from <= timestamp <= to, oldest first. Empty when no store is open.
     */
    public static ArrayList<GPS> load(long from, long to) {
        CentralDataStore store = CentralDataStore.getInstance();
        if (store == null) {
            return new ArrayList<GPS>();
        }
        return store.getGpsPoints(from, to);
    }
}
