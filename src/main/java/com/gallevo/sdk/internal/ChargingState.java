package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Whether the device is plugged in, read from the sticky battery broadcast and cached until the
 * next update.
 */
public final class ChargingState {

    private static Boolean charging;

    private ChargingState() {
    }

    public static synchronized boolean isCharging(Context context) {
        if (charging == null) {
            update(context);
        }
        return charging;
    }

    public static synchronized void update(Context context) {
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
