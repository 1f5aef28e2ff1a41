package com.gallevo.sdk;

import com.google.android.gms.common.ConnectionResult;

/**
 * Google Play services could not be connected; the result tells why.
 */
public final class GooglePlayConnectionError extends GallevoSettingError {
    public final ConnectionResult connectionResult;

    public GooglePlayConnectionError(ConnectionResult connectionResult) {
        super(GallevoIssueType.GOOGLE_PLAY_CONNECTION_ERROR);
        this.connectionResult = connectionResult;
    }
}
