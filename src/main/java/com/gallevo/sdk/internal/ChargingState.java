package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Whether the device is plugged in, read from the sticky battery broadcast each time it is asked.
 */
public final class ChargingState {

    private ChargingState() {
    }

    public static boolean isCharging(Context context) {
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * Nothing is kept between calls of isCharging, so there is nothing to refresh.
     */
    public static void update(Context context) {
    }
}
