/*
 * Reschedules the SDK setup alarm when its broadcast arrives; both entry points go through
 * processIntent, which uses the application context.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.internal.HandlerHolder;
import com.gallevo.sdk.internal.SetupAlarmManager;
import com.gallevo.sdk.internal.GallevoReceiver;

/**
 * This is a broadcast receiver responsible for setting Gallevo alarms.
 */
public class SetupReceiver extends GallevoReceiver {
    @Override
    public final void onIntentReceived(Context context, Intent intent, boolean isOnMainThread) {
        processIntent(context, intent);
    }

    @Override
    public final void processIntent(Context context, Intent intent){
        final Context appContext = context.getApplicationContext();
        // On the handler thread the alarm is scheduled at once, and the posted task below
        // schedules it from the handler thread on every call.
        final boolean canHandleInHandlerThread = Looper.myLooper() == HandlerHolder.getLooper();

        if (canHandleInHandlerThread) {
            SetupAlarmManager.scheduleSetupAlarm(appContext);
        }

        HandlerHolder.postWithContext(appContext, new Runnable() {
            @Override
            public final void run() {
                SetupAlarmManager.scheduleSetupAlarm(appContext.getApplicationContext());
            }
        });
    }
}
