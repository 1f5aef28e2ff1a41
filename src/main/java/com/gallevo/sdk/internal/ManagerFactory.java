/*
 * Creates a new location or activity tracker bound to the given context on every call; nothing is
 * cached here.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

/**
 * Builds the trackers GallevoImpl creates on first use.
 */
public final class ManagerFactory {

    public static NoPowerLocationManager createLocationManager(Context context) {
        return new NoPowerLocationManager(context);
    }

    public static UserActivityManager createActivityManager(Context context) {
        return new UserActivityManager(context);
    }
}
