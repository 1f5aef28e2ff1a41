package com.gallevo.sdk.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.receiver.NoPowerLocationUpdateReceiver;

/**
 * The no-power location tracker: while connected it asks for passive (PRIORITY_NO_POWER) fixes,
 * delivered as broadcasts to NoPowerLocationUpdateReceiver, which reads each fix from the
 * "location" extra.
 */
public final class EventRecorder2 extends LocationManagerBase {
    private PendingIntent locationIntent;

    public EventRecorder2(Context context) {
        super(context);
    }

    private PendingIntent getLocationIntent() {
        if (locationIntent == null) {
            // The same request code and explicit intent give a matching PendingIntent for both
            // the request and the removal.
            locationIntent = PendingIntent.getBroadcast(appContext, 0,
                    new Intent(appContext, NoPowerLocationUpdateReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return locationIntent;
    }

    @Override
    protected final void onLocationReady() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest,
                getLocationIntent());
        DebugLogger.debugTagged("LocationTracker", "onLocationReady",
                "Requested no power location updates");
    }

    @Override
    protected final void onLocationStopping() {
        LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, getLocationIntent());
        DebugLogger.debugTagged("LocationTracker", "onLocationStopping",
                "Removed no power location updates");
    }

}
