package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Trip;

/**
 * speedLimitBytes must be non-null. An empty array is passed on as null, so nothing is stored as
 * speed-limit data, but the reactive replay still runs.
 */
public final class PostTripAnalyzer$4 extends PostTripAnalyzer.SignalTask {
    final PostTripAnalyzer analyzer;
    final byte[] speedLimitBytes;
    final CentralDataStore tripStore;
    final Trip trip;

    public PostTripAnalyzer$4(PostTripAnalyzer postTripAnalyzer, byte[] speedLimitBytes, CentralDataStore tripStore, Trip trip) {
        postTripAnalyzer.super((byte) 0);
        this.analyzer = postTripAnalyzer;
        this.speedLimitBytes = speedLimitBytes;
        this.tripStore = tripStore;
        this.trip = trip;
    }

    @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
    public final void run() {
        if (this.speedLimitBytes.length == 0) {
            this.analyzer.saveSpeedLimitAndReplay(null, this.tripStore, this.trip);
        } else {
            this.analyzer.saveSpeedLimitAndReplay(this.speedLimitBytes, this.tripStore, this.trip);
        }
    }
}
