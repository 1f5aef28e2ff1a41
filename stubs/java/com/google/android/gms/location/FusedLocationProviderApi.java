// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi. Called
// members only.
package com.google.android.gms.location;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {
    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                 LocationListener listener, Looper looper);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
