package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;

/**
 * Reads stored fixes from the current driver's store.
 */
public final class GpsRangeLoader {

    /**
     * Fixes with from <= timestamp <= to, oldest first.
     */
    public static ArrayList<GPS> load(long from, long to) {
        return CentralDataStore.getInstance().getGpsPoints(from, to);
    }
}
