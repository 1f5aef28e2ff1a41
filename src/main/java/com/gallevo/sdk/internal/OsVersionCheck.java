package com.gallevo.sdk.internal;

import android.os.Build;

/**
 * The SDK needs Android 4.2 (API 17): its clocks use SystemClock.elapsedRealtimeNanos.
 */
public final class OsVersionCheck {
    private OsVersionCheck() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
