package com.gallevo.sdk;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * The location settings check of Google Play services failed; the result tells why.
 */
public final class GooglePlaySettingsError extends GallevoSettingError {
    public final LocationSettingsResult locationSettingsResult;

    public GooglePlaySettingsError(LocationSettingsResult locationSettingsResult) {
        super(GallevoIssueType.GOOGLE_PLAY_SETTINGS_ERROR);
        this.locationSettingsResult = locationSettingsResult;
    }
}
