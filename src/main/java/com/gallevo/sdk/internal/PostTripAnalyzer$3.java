package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Trip;

/**
 * Same completion as PostTripAnalyzer$2 but with no DVP registration and no replay. It marks the
 * trip ANALYZED, saves its events and the trip, records latency, and broadcasts drive_analyzed
 * with the trip and driver id.
 */
public final class PostTripAnalyzer$3 extends PostTripAnalyzer.SignalTask {
    final PostTripAnalyzer analyzer;
    final Trip trip;
    final CentralDataStore tripStore;

    public PostTripAnalyzer$3(PostTripAnalyzer postTripAnalyzer, CentralDataStore tripStore, Trip trip) {
        postTripAnalyzer.super((byte) 0);
        this.analyzer = postTripAnalyzer;
        this.tripStore = tripStore;
        this.trip = trip;
    }

    @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
    public final void run() {
        this.trip.state = Trip.State.ANALYZED;
        TripUtil.saveTripEvents(this.analyzer.context, this.trip, this.tripStore);
        this.tripStore.updateTrip(this.trip);
        String driverId = AuthState.getInstance(this.analyzer.context).getDriverId();
        Trip analyzedTrip = this.trip;
        GallevoImpl.getSetupInstance(this.analyzer.context).getEventStore().record("tripAnalysisLatency", Clock.getTimestamp() - analyzedTrip.timestampEnd);
        Context context = this.analyzer.context;
        Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
        intent.putExtra("data", analyzedTrip);
        intent.putExtra("driver_id", driverId);
        Broadcaster.send(context, intent);
    }
}
