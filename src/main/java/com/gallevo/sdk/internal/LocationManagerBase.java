/*
 * Base class for components that need a connected Google Play services location client. start
 * builds and connects the client, and the result arrives later through the connection callbacks.
 * Those callbacks post their work to a handler, call the subclass hook onLocationReady, and only
 * then mark the instance as connected. stop and teardown go through stopLocationUpdates, which
 * calls onLocationStopping only for a connected client. A stop that arrives while the connection
 * is still pending is remembered in stopRequested and carried out once the connect attempt
 * succeeds or fails. A failed connection is retried after 60 seconds.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Subclasses supply onLocationReady and onLocationStopping; this class owns the client's
 * lifecycle.
 */
public abstract class LocationManagerBase implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Application context, so the instance does not hold on to an Activity.
     */
    protected Context appContext;
    /**
     * Non-null from the moment a connect is requested, so a non-null client with connected false
     * means a connection is pending.
     */
    protected GoogleApiClient locationClient;
    /**
     * Set true only inside the posted onConnected work, after onLocationReady has run.
     */
    protected boolean connected;
    /**
     * Set when stop() is called while the connection is still pending.
     */
    private boolean stopRequested;

    protected LocationManagerBase(final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns false if a client already exists or fine location permission is missing. It returns
     * true once a connect has been requested, not once the client is connected.
     */
    final boolean startLocationUpdates() {
        Context appContext = this.appContext;
        SdkStateGuard.check();
        if (locationClient != null) {
            return false;
        }
        boolean hasFineLocationPermission = FeatureFlags
                .hasPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission state is broadcast on every call that gets this far, including when
        // permission is missing and nothing is started.
        Intent locationPermissionIntent = new Intent(
                "com.gallevo.sdk.LOCATION_PERMISSION");
        locationPermissionIntent.putExtra(
                "LOCATION_PERMISSION_STATE_EXTRA_KEY", hasFineLocationPermission
        );
        BroadcastSender.getInstance(appContext)
                .sendBroadcast(locationPermissionIntent);

        if (!hasFineLocationPermission) {
            return false;
        }
        locationClient = new GoogleApiClient.Builder(appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        locationClient.connect();
        DebugLogger
                .debugTagged("LocationManager", "doStart", "Connecting for Location Updates.");
        return true;
    }

    protected abstract void onLocationReady();

    protected abstract void onLocationStopping();

    /**
     * Safe to call when no client exists. onLocationStopping runs only if the client is actually
     * connected, so a pending connection is dropped without that hook.
     */
    private void stopLocationUpdates() {
        SdkStateGuard.check();
        if (locationClient == null) {
            return;
        }
        if (locationClient.isConnected()) {
            onLocationStopping();
        }
        locationClient.disconnect();
        // Clearing the client lets startLocationUpdates and LocationReconnectTask build a fresh
        // one later.
        locationClient = null;
        connected = false;
        DebugLogger.debugTagged("LocationManager", "doStop", "Stopping Location Updates");
    }

    @Override
    @MainThread
    public final void onConnected(Bundle connectionHint) {
        HandlerHolder.postWithContext(appContext,
                new Runnable() {

                    @Override
                    public final void run() {
                        // The client is re-read inside the posted work, because stop or teardown
                        // may have cleared it between the callback and this run.
                        GoogleApiClient client = locationClient;
                        if (client == null) {
                            return;
                        }
                        if (client.isConnected() == false) {
                            return;
                        }
                        DebugLogger
                                .debugTagged("LocationManager", "run", "%s : connected for location updates",
                                        new Object[]{getClass().getName()});
                        // The subclass hook runs before connected is set, so during
                        // onLocationReady a stop call would still take the deferred path.
                        onLocationReady();
                        connected = true;
                        // stop() was requested while connecting
                        if (stopRequested) {
                            stopRequested = false;
                            stop();
                        }
                    }
                });
        // Wakes any thread waiting on locationSetupLock; the work above has only been posted at this
        // point, not run.
        synchronized (GallevoCore.locationSetupLock) {
            GallevoCore.locationSetupLock.notifyAll();
        }
    }

    @Override
    @MainThread
    public final void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
        final Context appContext = this.appContext;
        HandlerHolder.postWithContext(appContext,
                new Runnable() {

                    @Override
                    public final void run() {
                        DebugLogger
                                .debugTagged("LocationManager", "run", "%s : Connection to Location client failed: %s",
                                        new Object[]{getClass().getName(), connectionResult.toString()});
                        new RuntimeException(
                                getClass().getName() + ":LocationClient Connection Failed : " + connectionResult.toString()
                        );
                        // The client is torn down before deciding whether to retry, so a later
                        // reconnect starts from a null client.
                        ErrorReporter.logPendingErrors();
                        // connection get closed
                        // start over
                        stopLocationUpdates();
                        // A stop requested during the failed attempt ends here, with no retry
                        // scheduled.
                        if (stopRequested) {
                            stopRequested = false;
                            return;
                        }
                        LocationReconnectTask locationReconnectTask
                                = new LocationReconnectTask(LocationManagerBase.this);
                        // Retries after 60000 ms, which is 60 seconds.
                        HandlerHolder
                                .postWithContextDelayed(appContext, locationReconnectTask, 60000L);
                    }
                });
        // Waiters on locationSetupLock are released on failure as well as on success.
        synchronized (GallevoCore.locationSetupLock) {
            GallevoCore.locationSetupLock.notifyAll();
        }
    }

    @Override
    @MainThread
    public final void onConnectionSuspended(final int cause) {
        // Suspension handling is delegated, with a tag and the current timestamp.
        String tag = "LocationClient";
        long timestamp = Clock.getTimestamp();
        GooglePlayApiHelper.handleConnectionSuspended(appContext, tag, timestamp, cause);
    }

    /**
     * Makes sure onLocationStopping gets to run even when no connected client exists. It builds a
     * bare client if needed and connects it with blockingConnect, which blocks the calling thread.
     * Without fine location permission it returns without doing anything.
     */
    public final void teardown() {
        Context appContext = this.appContext;
        if (locationClient == null || !connected) {
            if (!FeatureFlags.hasPermission(appContext,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                return;
            }
            DebugLogger.debugTagged("LocationManager", "teardown", "Blocking connect for Location Updates");
            if (locationClient == null) {
                // This client has no callbacks registered, so onConnected and onConnectionFailed
                // are not invoked for it.
                locationClient = new GoogleApiClient.Builder(appContext)
                        .addApi(LocationServices.API)
                        .build();
            }
            locationClient.blockingConnect();
        }
        stopLocationUpdates();
    }

    /**
     * Clears any stop deferred from an earlier connection before starting a new one.
     */
    public final boolean start() {
        stopRequested = false;
        return startLocationUpdates();
    }

    /**
     * Three cases follow. A pending client marks the stop to be applied after connecting. A
     * connected client is stopped at once. With no client, start() is called; if it returns true,
     * the next pass finds a pending client and defers the stop, and if it returns false the loop
     * ends.
     */
    public final void stop() {
        do {
            if (locationClient != null && connected == false) {
                // let's delay this for bit
                stopRequested = true;
                return;
            }
            if (locationClient != null) {
                stopLocationUpdates();
                return;
            }
        } while (start());
    }

}
