// Stand-in for the Google Play services app on the device (no such app is on the machines here), behind the
// com.google.android.gms client stand-ins. It records the activity and location update requests made
// through ActivityRecognition.ActivityRecognitionApi and LocationServices.FusedLocationApi, and delivers
// what the device side feeds in (sendActivity / sendLocation, called by a run or a test with its own input)
// to the registered PendingIntents (activity results) and listeners (locations).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class FakeGms {

    private static final class LocationRegistration {
        final GoogleApiClient client;
        final LocationRequest request;
        final LocationListener listener;
        final Looper looper;

        LocationRegistration(GoogleApiClient client, LocationRequest request, LocationListener listener,
                             Looper looper) {
            this.client = client;
            this.request = request;
            this.listener = listener;
            this.looper = looper;
        }
    }

    private static volatile int serviceState = ConnectionResult.SUCCESS;
    private static final List<PendingIntent> activityIntents = new ArrayList<>();
    private static final List<LocationRegistration> locationRegistrations = new ArrayList<>();

    private FakeGms() {
    }

    // ---- device side: called by runs and tests ----

    /** What GoogleApiAvailability answers and how connections end (ConnectionResult code; SUCCESS by default). */
    public static void setServiceState(int connectionResultCode) {
        serviceState = connectionResultCode;
    }

    /** Forgets every registration and restores the SUCCESS service state. */
    public static synchronized void reset() {
        serviceState = ConnectionResult.SUCCESS;
        activityIntents.clear();
        locationRegistrations.clear();
    }

    public static synchronized boolean hasActivityUpdates() {
        return !activityIntents.isEmpty();
    }

    /** The requests of the location registrations in force, oldest first. */
    public static synchronized List<LocationRequest> getLocationRequests() {
        List<LocationRequest> requests = new ArrayList<>();
        for (LocationRegistration r : locationRegistrations) {
            requests.add(r.request);
        }
        return requests;
    }

    /**
     * Delivers one activity recognition result, detected at {@code timeMillis} (wall clock), to every
     * PendingIntent registered for activity updates. Returns the number of deliveries.
     */
    public static int sendActivity(Context context, List<DetectedActivity> activities, long timeMillis) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(activities, timeMillis);
        List<PendingIntent> targets;
        synchronized (FakeGms.class) {
            targets = new ArrayList<>(activityIntents);
        }
        int delivered = 0;
        for (PendingIntent pi : targets) {
            Intent fillIn = new Intent();
            fillIn.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result);
            if (send(context, pi, fillIn)) {
                delivered++;
            } else {
                removeActivityUpdates(pi);
            }
        }
        return delivered;
    }

    /**
     * Delivers one fix to every location listener, on its Looper. Registrations whose client has
     * disconnected are dropped. Returns the number of deliveries.
     */
    public static int sendLocation(Context context, final Location location) {
        List<LocationRegistration> targets;
        synchronized (FakeGms.class) {
            targets = new ArrayList<>(locationRegistrations);
        }
        int delivered = 0;
        for (final LocationRegistration r : targets) {
            if (!r.client.isConnected()) {
                remove(r);
                continue;
            }
            new Handler(r.looper).post(() -> {
                if (isRegistered(r)) {
                    r.listener.onLocationChanged(location);
                }
            });
            delivered++;
        }
        return delivered;
    }

    // ---- used by the client stand-ins ----

    public static int getServiceState() {
        return serviceState;
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    static PendingResult<Status> success() {
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    static synchronized void addActivityUpdates(PendingIntent pi) {
        activityIntents.remove(pi);
        activityIntents.add(pi);
    }

    static synchronized void removeActivityUpdates(PendingIntent pi) {
        activityIntents.remove(pi);
    }

    /** A new request for the same listener replaces the earlier one. */
    static synchronized void addLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        locationRegistrations.add(new LocationRegistration(client, request, listener, looper));
    }

    static synchronized void removeLocationUpdates(LocationListener listener) {
        locationRegistrations.removeIf(r -> r.listener == listener);
    }

    private static synchronized void remove(LocationRegistration r) {
        locationRegistrations.remove(r);
    }

    private static synchronized boolean isRegistered(LocationRegistration r) {
        return locationRegistrations.contains(r);
    }

    private static boolean send(Context context, PendingIntent pi, Intent fillIn) {
        try {
            pi.send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
