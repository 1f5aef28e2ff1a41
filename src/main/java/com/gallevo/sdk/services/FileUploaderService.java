/*
 * Puts an upload service into the foreground with a Notification and id carried in the start
 * intent, and can stop it again in the same call. It binds to nothing and is restarted sticky.
 * Every path returns START_STICKY, and nothing is done unless both the notification extra and a
 * calledFrom value are present.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import com.gallevo.sdk.internal.DebugLogger;

public class FileUploaderService extends Service {

  /**
   * Moves this service into the foreground with the notification passed in the intent.
   * When "calledFrom" is 2 the service is stopped again right away.
   */
  @MainThread
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart delivers a null intent, so there is no notification to show and the call is
    // ignored.
    if (intent == null) {
      return START_STICKY;
    }

    final int calledFrom = intent.getIntExtra("calledFrom", -1);
    final int notificationId = intent.getIntExtra("gallevoNotificationId", -1);
    final Notification notification = intent.getParcelableExtra("gallevoNotification");

    if (notification != null && calledFrom != -1) {
      DebugLogger.debugTagged("FileUploaderService",
          "startServiceForeground", "Making foreground fileUploader service");
      // Keeps later posts with the same id from sounding or vibrating again.
      notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
      startForeground(notificationId, notification);
      if (calledFrom == 2) {
        DebugLogger.debugTagged("FileUploaderService",
            "stopFileUploaderService", "Stopping fileUploader service");
        stopSelf(startId);
      }
    }

    return START_STICKY;
  }

  @MainThread
  @Override
  public void onDestroy() {
    DebugLogger.debugTagged("FileUploaderService",
        "onDestroy", "FileUploader service destroyed.");
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
