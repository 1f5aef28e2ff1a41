package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Trip;

/**
 * Non-reactive replay. If replay is disabled in config, it only sets trip.pgrDistance to -1.0.
 * Event detection is never started.
 */
public final class PostTripAnalyzer$6 extends PostTripAnalyzer.SignalTask {
    final PostTripAnalyzer analyzer;
    final Trip trip;
    final CentralDataStore tripStore;

    public PostTripAnalyzer$6(PostTripAnalyzer postTripAnalyzer, CentralDataStore tripStore, Trip trip) {
        postTripAnalyzer.super((byte) 0);
        this.analyzer = postTripAnalyzer;
        this.tripStore = tripStore;
        this.trip = trip;
    }

    @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
    public final void run() {
        this.analyzer.replayDataToTripProcessor(this.tripStore, this.trip, null, false);
    }
}
