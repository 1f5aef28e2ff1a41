/*
 * Runnable posted 60 seconds after a failed location connection to try again. It reconnects the
 * existing client if one exists. Otherwise it goes through the manager's normal start path, which
 * checks permissions again.
 */
package com.gallevo.sdk.internal;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Reconnect request for location client
 */
final class LocationReconnectTask implements Runnable {

    /**
     * Reads and mutates this manager's client directly, so it must run on the same handler as the
     * manager's other posted work.
     */
    final LocationManagerBase locationManager;

    LocationReconnectTask(LocationManagerBase locationManager) {
        this.locationManager = locationManager;
    }

    @Override
    public final void run() {
        LocationManagerBase locationManager = this.locationManager;
        GoogleApiClient locationClient = locationManager.locationClient;
        if (locationClient != null) {
            locationClient.connect();
        } else {
            locationManager.startLocationUpdates();
        }
    }
}
