package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.data.Trip;

/**
 * Marks the trip ANALYZED, saves it, then saves its events. It does no replay and sends no
 * broadcast.
 */
public final class PostTripAnalyzer$1 extends PostTripAnalyzer.SignalTask {
    final PostTripAnalyzer analyzer;
    final Context context;
    final Trip trip;
    final CentralDataStore tripStore;

    public PostTripAnalyzer$1(PostTripAnalyzer postTripAnalyzer, Trip trip, CentralDataStore tripStore, Context context) {
        postTripAnalyzer.super((byte) 0);
        this.analyzer = postTripAnalyzer;
        this.trip = trip;
        this.tripStore = tripStore;
        this.context = context;
    }

    @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
    public final void run() {
        this.trip.state = Trip.State.ANALYZED;
        this.tripStore.updateTrip(this.trip);
        TripUtil.saveTripEvents(this.context, this.trip, this.tripStore);
    }
}
