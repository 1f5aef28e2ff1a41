// Stand-in for Google Play services' com.google.android.gms.location.LocationServices. Location requests
// are recorded by the Play services stand-in (FakeGms), which delivers the fixes it is fed; the settings
// check compares each request's priority with the device's location mode.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            LocationListener listener, Looper looper) {
            FakeGms.checkConnected(client);
            FakeGms.addLocationUpdates(client, request, listener, looper != null ? looper : Looper.myLooper());
            return FakeGms.success();
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            FakeGms.checkConnected(client);
            FakeGms.removeLocationUpdates(listener);
            return FakeGms.success();
        }
    };

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest settingsRequest) {
            FakeGms.checkConnected(client);
            int mode = locationMode(client.getContext());
            int code = CommonStatusCodes.SUCCESS;
            // High accuracy needs GPS and network location.
            for (LocationRequest request : settingsRequest.getLocationRequests()) {
                // Only high-accuracy requests can fail here: a request of any other priority
                // passes even with location off, unlike the real service, and the failing Status
                // holds no resolution to start.
                if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                        && mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    code = CommonStatusCodes.RESOLUTION_REQUIRED;
                }
            }
            return new PendingResult<>(new LocationSettingsResult(new Status(code)));
        }
    };

    private static int locationMode(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
    }

    private LocationServices() {
    }
}
