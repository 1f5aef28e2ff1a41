package com.gallevo.sdk;

import android.content.Context;

/**
 * Implemented by the app to give the SDK its foreground notifications. The SDK creates the
 * implementation by reflection, so it needs a public no-argument constructor.
 */
public interface GallevoNotificationProvider {
    GallevoNotificationContainer getInDriveNotificationContainer(Context context);

    GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context);
}
