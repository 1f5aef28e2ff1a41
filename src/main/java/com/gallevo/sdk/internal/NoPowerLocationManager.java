package com.gallevo.sdk.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.gallevo.sdk.receiver.NoPowerLocationUpdateReceiver;

/**
 * The no-power location tracker: while connected it asks Android's LocationManager for passive
 * fixes, delivered as broadcasts to NoPowerLocationUpdateReceiver, which reads each fix from the
 * "location" extra (LocationManager.KEY_LOCATION_CHANGED).
 */
public final class NoPowerLocationManager extends LocationManagerBase {
    private PendingIntent locationIntent;

    public NoPowerLocationManager(Context context) {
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

    private LocationManager getLocationManager() {
        return (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected final void onLocationReady() {
        getLocationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f,
                getLocationIntent());
        DebugLogger.debugTagged("LocationTracker", "onLocationReady",
                "Requested no power location updates");
    }

    @Override
    protected final void onLocationStopping() {
        getLocationManager().removeUpdates(getLocationIntent());
        DebugLogger.debugTagged("LocationTracker", "onLocationStopping",
                "Removed no power location updates");
    }

}
