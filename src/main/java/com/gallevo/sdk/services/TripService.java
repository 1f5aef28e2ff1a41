/*
 * Keeps trip tracking visible as a foreground service, choosing between an in-drive and a
 * maybe-in-drive notification built by an app-supplied GallevoNotificationProvider named in the
 * start intent. onStartCommand maps the calledFrom extra to showing one of the two notifications
 * or stopping the service, then wakes threads waiting on GallevoCore.sessionLock.
 * startForegroundForType loads the provider by reflection through createNotificationContainer and
 * records the type shown. The static foregroundActive and lastNotificationType are shared by all
 * instances in the process and keep their values after the service stops.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.internal.DebugLogger;
import com.gallevo.sdk.internal.FeatureFlags;
import com.gallevo.sdk.internal.ManifestConfig;
import com.gallevo.sdk.internal.ReflectionUtils;
import com.gallevo.sdk.internal.WakeupAlarmScheduler;
import com.gallevo.sdk.internal.GallevoCore;

public class TripService extends Service {

  @VisibleForTesting
  enum NotificationType {
    MAYBE_IN_DRIVE,
    IN_DRIVE
  }

  /**
   * Set when a notification goes foreground and cleared on stop and in onDestroy.
   * isForegroundActive reads it.
   */
  private static boolean foregroundActive = false;
  /**
   * Type of the last notification actually shown. It is null until one succeeds and is never reset
   * here.
   */
  private static NotificationType lastNotificationType;

  @MainThread
  private void startInDriveForeground(final String notificationProviderClassName) {
    startForegroundForType(NotificationType.IN_DRIVE, notificationProviderClassName);
  }

  public static boolean isForegroundActive() {
    return foregroundActive;
  }

  /**
   * Starts or stops the foreground trip notification depending on the "calledFrom" extra.
   */
  @MainThread
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DebugLogger.debugTagged("TripService",
        "onStartCommand", "Started Trip Service");

    // A sticky restart delivers a null intent with no provider name, so nothing is done and
    // sessionLock waiters are not woken.
    if (intent == null) {
      return START_STICKY;
    }

    // Returns early when the manifest disables the service, so sessionLock waiters are not woken
    // on this path either.
    if (!ManifestConfig.isTripServiceEnabled(this)) {
      DebugLogger.debugTagged("TripService", "onStartCommand",
          "Start Trip Service called even though it's disabled in manifest");
      return START_STICKY;
    }

    final int calledFrom = intent.getIntExtra("calledFrom", -1);
    final String notificationProviderClassName =
        intent.getStringExtra("notificationProviderClassName");

    switch (calledFrom) {
      case 1:
      case 2:
        startInDriveForeground(notificationProviderClassName);
        break;

      case 3:
        // Stops the service, going into the foreground first if maybe-in-drive is enabled.
        if (FeatureFlags.isMaybeInDriveEnabled()) {
          // Re-shows the last type shown, or in-drive if none has been shown yet.
          final NotificationType currentNotificationType = lastNotificationType == null ?
              NotificationType.IN_DRIVE : lastNotificationType;
          startForegroundForType(currentNotificationType, notificationProviderClassName);
        }
        foregroundActive = false;
        WakeupAlarmScheduler.getInstance().onTripServiceStopped(this);
        DebugLogger.debugTagged("TripService",
            "stopTripService", "Stopping trip service");
        // stopSelf(startId) stops the service only if no newer start request has arrived.
        // stopForeground(true) also removes the notification.
        stopSelf(startId);
        stopForeground(true);
        break;

      case 4:
        startForegroundForType(NotificationType.MAYBE_IN_DRIVE, notificationProviderClassName);
        break;

      default:
        break;
    }

    // Reached for every calledFrom value, recognised or not, including the stop case, unless
    // startForegroundForType threw.
    synchronized (GallevoCore.sessionLock) {
      GallevoCore.sessionLock.notifyAll();
    }


    return START_STICKY;
  }

  @MainThread
  @Override
  public void onDestroy() {
    foregroundActive = false;
    DebugLogger.debugTagged("TripService",
        "onDestroy", "Trip Service destroyed.");
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @MainThread
  private void startForegroundNotification(int id, Notification notification) {
    foregroundActive = true;
    DebugLogger.debugTagged("TripService", "startServiceForeground", "Making foreground service");
    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
    startForeground(id, notification);
  }

  /**
   * Shows the provider's notification for the given type and goes foreground. When no notification
   * is available, it throws IllegalStateException only for an in-drive request with the
   * maybe-in-drive flag off, and otherwise carries on without going foreground.
   */
  @MainThread
  private void startForegroundForType(NotificationType notificationType,
                                      String notificationProviderClassName) {
    if (ManifestConfig.isTripServiceEnabled(this)) {
      final GallevoNotificationContainer notificationContainer =
          createNotificationContainer(this, notificationType, notificationProviderClassName);
      if (notificationContainer != null && notificationContainer.getNotification() != null) {
        lastNotificationType = notificationType;
        startForegroundNotification(notificationContainer.getId(), notificationContainer.getNotification());
      } else {
        // Under this condition the type is IN_DRIVE, so the message names
        // getInDriveNotificationContainer.
        if (!FeatureFlags.isMaybeInDriveEnabled()
            && notificationType != NotificationType.MAYBE_IN_DRIVE) {
          final String methodName;
          switch (notificationType) {
            case MAYBE_IN_DRIVE:
              methodName = "getMaybeInDriveNotificationContainer";
              break;
            case IN_DRIVE:
              methodName = "getInDriveNotificationContainer";
              break;
            default:
              throw new IllegalStateException("Unknown notification type requested " + notificationType);
          }

          throw new IllegalStateException(
              String.format("%s returned null. Can't create foreground notification.",
                  methodName));
        }
      }
    } else {
      DebugLogger.debugTagged("TripService",
          "startDefaultServiceForeground", "ignoring startForeground call.");
    }
  }

  /**
   * Returns null when the type or class name is null, the class is not found, the provider returns
   * null, or a maybe-in-drive container is requested with the flag off. Each of these cases is
   * logged as an error except a null type and a flag-blocked request.
   */
  private GallevoNotificationContainer createNotificationContainer(
      Context context, NotificationType notificationType,
      String notificationProviderClassName) {
    GallevoNotificationContainer notificationContainer = null;
    if (notificationType != null) {
      GallevoNotificationProvider notificationProvider = null;
      if (notificationProviderClassName != null) {
        try {
          // The class is loaded with this service's own class loader and created through
          // ReflectionUtils. A missing class leaves the provider null, and that is reported below.
          Class<?> notificationProviderClass = getClass().getClassLoader()
              .loadClass(notificationProviderClassName);
          notificationProvider = (GallevoNotificationProvider) ReflectionUtils
              .newInstance(notificationProviderClass);
        } catch (ClassNotFoundException cne) {
          // No-op
        }
      }
      if (notificationProvider != null) {
        String methodName = null;
        switch (notificationType) {
          case MAYBE_IN_DRIVE:
            if (FeatureFlags.isMaybeInDriveEnabled()) {
              methodName = "getMaybeInDriveNotificationContainer";
              notificationContainer = notificationProvider.getMaybeInDriveNotificationContainer(context);
            }
            break;
          case IN_DRIVE:
            methodName = "getInDriveNotificationContainer";
            notificationContainer = notificationProvider.getInDriveNotificationContainer(context);
        }

        if (methodName != null && notificationContainer == null) {
          DebugLogger.error("TripService", "getNotificationContainer",
              "Sdk cannot move into foreground. GallevoNotificationProvider.%s call returns null.", methodName);
        }
      } else {
        DebugLogger.error("TripService", "getNotificationContainer",
            "Unable to instantiate GallevoNotificationProvider class");
      }
    }
    return notificationContainer;
  }
}
