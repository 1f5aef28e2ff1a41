package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Trip;

/**
 * Completes analysis without speed limits. Drives get a DVP detector with model "Unknown", then
 * the trip is replayed, marked ANALYZED, saved and broadcast.
 */
public final class PostTripAnalyzer$2 extends PostTripAnalyzer.SignalTask {
    final PostTripAnalyzer analyzer;
    final Trip trip;
    final CentralDataStore tripStore;

    public PostTripAnalyzer$2(PostTripAnalyzer postTripAnalyzer, Trip trip, CentralDataStore tripStore) {
        postTripAnalyzer.super((byte) 0);
        this.analyzer = postTripAnalyzer;
        this.trip = trip;
        this.tripStore = tripStore;
    }

    @Override // com.gallevo.sdk.internal.PostTripAnalyzer.SignalTask
    public final void run() {
        if (this.trip.tripTypeV2 == TripType.Drive) {
            PostTripAnalyzer.registerDvpDetector(this.tripStore, this.trip.timestamp, "Unknown");
        }
        // The replay runs before the trip is saved, so the stored trip carries the pgrDistance it
        // set.
        this.analyzer.saveSpeedLimitAndReplay(null, this.tripStore, this.trip);
        this.trip.state = Trip.State.ANALYZED;
        TripUtil.saveTripEvents(this.analyzer.context, this.trip, this.tripStore);
        this.tripStore.updateTrip(this.trip);
        String driverId = AuthState.getInstance(this.analyzer.context).getDriverId();
        Trip analyzedTrip = this.trip;
        // Latency runs from trip end to the moment this task records it.
        GallevoImpl.getSetupInstance(this.analyzer.context).getEventStore().record("tripAnalysisLatency", Clock.getTimestamp() - analyzedTrip.timestampEnd);
        Context context = this.analyzer.context;
        Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
        intent.putExtra("data", analyzedTrip);
        intent.putExtra("driver_id", driverId);
        Broadcaster.send(context, intent);
    }
}
