/*
 * Passes each wakeup alarm broadcast to WakeupAlarmScheduler.onWakeup with the application
 * context, always running it on the SDK handler thread; both entry points go through
 * processIntent.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.internal.HandlerHolder;
import com.gallevo.sdk.internal.WakeupAlarmScheduler;
import com.gallevo.sdk.internal.GallevoReceiver;

/**
 * This is a broadcast receiver for Wakeup alarms. It hands the wakeup to the trip tracker on the
 * handler thread.
 */

public class WakeupReceiver extends GallevoReceiver {

  @Override
  public final void onIntentReceived(Context context, Intent intent, boolean isOnMainThread) {
    processIntent(context, intent);
  }

  @Override
  public final void processIntent(Context context, Intent intent) {
    final Context appContext = context.getApplicationContext();

    // On the handler thread onWakeup runs at once and returns; from any other thread it is posted,
    // so it runs only once per broadcast.
    final boolean canHandleInHandlerThread = Looper.myLooper() == HandlerHolder.getLooper();
    if (canHandleInHandlerThread) {
      WakeupAlarmScheduler.getInstance().onWakeup(appContext);
      return;
    }

    HandlerHolder.postWithContext(context, new Runnable() {
      @Override
      public final void run() {
        WakeupAlarmScheduler.getInstance().onWakeup(appContext);
      }
    });
  }

}
