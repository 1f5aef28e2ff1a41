package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Trip;

/**
 * Reactive replay with no speed-limit data. Nothing is stored as speed-limit data and the trip
 * state is not changed.
 */
public final class PostTripAnalyzer$5 extends PostTripAnalyzer.SignalTask {
    final PostTripAnalyzer analyzer;
    final Trip trip;
    final CentralDataStore tripStore;

    public PostTripAnalyzer$5(PostTripAnalyzer postTripAnalyzer, CentralDataStore tripStore, Trip trip) {
        postTripAnalyzer.super((byte) 0);
        this.analyzer = postTripAnalyzer;
        this.tripStore = tripStore;
        this.trip = trip;
    }

    @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
    public final void run() {
        this.analyzer.saveSpeedLimitAndReplay(null, this.tripStore, this.trip);
    }
}
