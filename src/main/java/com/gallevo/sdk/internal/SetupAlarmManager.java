/*
 * Schedules a broadcast to SetupReceiver through AlarmManager, 365 days after the time it is set.
 * Every method builds the same explicit intent with request code 0, so they all address one
 * PendingIntent. That lets isSetupAlarmSet find it and lets scheduleSetupAlarm replace it.
 */
package com.gallevo.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.receiver.SetupReceiver;

/**
 * Schedules the setup alarm.
 */
public final class SetupAlarmManager {
    /**
     * Provides a PendingIntent that sends a broadcast to SetupReceiver when run
     *
     * @param context android context
     * @return pending intent of base set up receiver
     */
    public static PendingIntent createSetupPendingIntent(Context context) {
        Intent intent = new Intent(context, SetupReceiver.class);
        // Flags of 0 return the existing matching PendingIntent if one exists, or create a new
        // one.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static boolean isSetupAlarmSet(Context context) {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating one, so the result
        // reports whether a matching PendingIntent already exists.
        int flags = PendingIntent.FLAG_NO_CREATE;
        Intent intent = new Intent(context, SetupReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, flags) != null;
    }

    public static void scheduleSetupAlarm(Context context) {
        AlarmManager alarmMgr = getAlarmManager(context);
        PendingIntent pendingIntent = createSetupPendingIntent(context);
        // The earlier alarm is cancelled first, so repeated calls leave only one alarm pending.
        alarmMgr.cancel(pendingIntent);
        // 31536000000 ms is 365 days past the current elapsed realtime. ELAPSED_REALTIME does not
        // wake the device, so the alarm fires at the next wake after that time.
        long timeToFire = SystemClock.elapsedRealtime() + 31536000000L;
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, timeToFire, pendingIntent);
        DebugLogger.debugTagged(
                "SetupAlarmManager", "setAlarm", "Setting setupAlarm for 31536000000");
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
