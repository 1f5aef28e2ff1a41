package com.gallevo.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.receiver.WakeupReceiver;

/**
 * Keeps a repeating wake-up alarm so that a drive cut short by the process being killed is picked
 * up again: each wake-up hands over to PartialTripFixer.
 */
public final class WakeupAlarmScheduler {
    /**
     * 900,000 ms is 15 minutes, well inside the 90 minutes a partial trip stays recent.
     */
    private static final long WAKEUP_INTERVAL_MILLIS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private static final WakeupAlarmScheduler INSTANCE = new WakeupAlarmScheduler();

    private WakeupAlarmScheduler() {
    }

    public static WakeupAlarmScheduler getInstance() {
        return INSTANCE;
    }

    private static PendingIntent getWakeupIntent(Context context) {
        // Request code 0 and the same explicit intent make reset and clearState address one alarm.
        Intent intent = new Intent(context, WakeupReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Replaces any earlier alarm, so the next wake-up is one interval from now.
     */
    public final void reset(Context context) {
        AlarmManager alarmManager = SetupAlarmManager.getAlarmManager(context);
        PendingIntent wakeupIntent = getWakeupIntent(context);
        alarmManager.cancel(wakeupIntent);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + WAKEUP_INTERVAL_MILLIS, WAKEUP_INTERVAL_MILLIS,
                wakeupIntent);
        DebugLogger.debugTagged("WakeupAlarmScheduler", "reset", "Wakeup alarm set");
    }

    public final void clearState(Context context) {
        SetupAlarmManager.getAlarmManager(context).cancel(getWakeupIntent(context));
        DebugLogger.debugTagged("WakeupAlarmScheduler", "clearState", "Wakeup alarm cancelled");
    }

    public final void onWakeup(Context context) {
        PartialTripFixer.fixPartialTrip(context);
    }

    /**
     * The alarm outlives the trip service on purpose, so nothing changes here.
     */
    public final void onTripServiceStopped(Context context) {
    }
}
