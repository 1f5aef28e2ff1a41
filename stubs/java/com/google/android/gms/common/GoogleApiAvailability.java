// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. Answers with the
// state of the Play services stand-in on this device (FakeGms.setServiceState). Called members only.
package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.location.FakeGms;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return FakeGms.getServiceState();
    }
}
