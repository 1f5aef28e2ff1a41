/*
 * Serves stored GPS and motion samples to the native trip processing layer through the CDataSource
 * callbacks. Each call turns its arguments into a time-range query on the shared CentralDataStore.
 * It then wraps every returned record in an adapter (GpsAdapter or MotionSample) inside a list
 * sized to the result count. The same store instance is used for the object's whole life.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.swig.CDataSource;
import com.gallevo.sdk.swig.CGpsList;
import com.gallevo.sdk.swig.CMotionList;

import java.util.ArrayList;

/**
 * Supplies GPS and motion data from the central data store.
 */
public final class GpsMotionDataSource extends CDataSource {

    /**
     * Store queried by both getters; set once in the constructor and never replaced.
     */
    private CentralDataStore dataStore;

    public GpsMotionDataSource(CentralDataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public final CGpsList getGps(long from, long to, boolean primaryOnly,
        int limit) {
        // primaryOnly selects ASCENDING order and otherwise DESCENDING; from, to and
        // limit pass straight to the store query.
        int flags = primaryOnly ? CentralDataStore.SortOrder.ASCENDING
                : CentralDataStore.SortOrder.DESCENDING;
        ArrayList<GPS> queryResult = dataStore.getRange(GPS.class, from, to, limit, flags);
        // Sized from the query result, so an empty range yields an empty list rather than null.
        CGpsList result = new CGpsList(queryResult.size());
        for (GPS entry: queryResult) {
            result.add(new GpsAdapter(entry));
        }
        return result;
    }

    @Override
    public final CMotionList getMotion(
        long from, long to, boolean primaryOnly, int limit) {
        // Same ascending/descending mapping as getGps.
        int flags = primaryOnly ? CentralDataStore.SortOrder.ASCENDING
                : CentralDataStore.SortOrder.DESCENDING;
        // Same range query as in getGps, but for Motion records; limit still caps how many come
        // back.
        ArrayList<Motion> queryResult = dataStore.getRange(Motion.class, from, to, limit, flags);
        CMotionList result = new CMotionList(queryResult.size());
        for (Motion entry: queryResult) {
            result.add(new MotionSample(entry));
        }
        return result;
    }
}
