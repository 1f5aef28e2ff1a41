/*
 * Started with a calledFrom extra and used to wake every thread waiting on GallevoCore.setupLock.
 * It binds to nothing and always returns START_STICKY.
 */
package com.gallevo.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import com.gallevo.sdk.internal.DebugLogger;
import com.gallevo.sdk.internal.GallevoCore;

public class GallevoService extends Service {

  /**
   * Wakes up threads waiting on the setup lock when "calledFrom" is 1
   * or the intent is null.
   */
  @MainThread
  @Override
  public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
    DebugLogger.debugTagged("GallevoService",
        "onStartCommand", "Gallevo Service started.");
    // Defaults to 1 so that a sticky restart with a null intent also wakes the waiters. An intent
    // without the extra reads as -1 and does not wake them.
    int calledFrom = 1;
    if (intent != null) {
      calledFrom = intent.getIntExtra("calledFrom", -1);
    }

    if (calledFrom == 1) {
      synchronized (GallevoCore.setupLock) {
        GallevoCore.setupLock.notifyAll();
      }
    }

    return START_STICKY;
  }

  @MainThread
  @Override
  public void onDestroy() {
    DebugLogger.debugTagged("GallevoService",
        "onDestroy", "Gallevo Service destroyed.");
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
