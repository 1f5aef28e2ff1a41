// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi. Called
// members only.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {
    String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                 LocationListener listener, Looper looper);

    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                 PendingIntent callbackIntent);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
