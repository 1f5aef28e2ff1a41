package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.AnyThread;

import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.services.FileUploaderService;
import com.gallevo.sdk.services.TripService;
import com.gallevo.sdk.services.GallevoService;

/**
 * Manager class to start gallevo services.
 */
public final class ServiceManager {

  /**
   * Set when the trip service is started with any command other than 3.
   */
  public static boolean tripServiceRunning;

  /**
   * Starts the {@link GallevoService} unless services are disabled.
   *
   * @param context {@link Context} of the caller.
   */
  public static void startCoreService(Context context) {
    // Nothing is started while FeatureFlags reports services disabled. The core service is always
    // started with calledFrom 1.
    if (!FeatureFlags.isServiceDisabled()) {
      DebugLogger.debugTagged(
              "GallevoServiceManager", "startGallevoService",
              "Starting gallevo service with command %d", 1);
      Intent intent = new Intent(context, GallevoService.class)
              .putExtra("calledFrom", 1);
      context.startService(intent);
    }
  }

  /**
   * Function to start {@link FileUploaderService} with service id and service intent.
   *
   * @param context {@link Context} of the caller.
   * @param command per service call
   */
  @AnyThread
  public static void startFileUploaderService(Context context, int command,
                                              GallevoNotificationContainer notificationContainer) {
    DebugLogger.debugTagged(
            "GallevoServiceManager", "startFileUploaderService",
            "Starting FileUploader service for file upload");
    Intent intent = new Intent(context, FileUploaderService.class)
            .putExtra("calledFrom", command);
    // The notification id and the notification are added only when a container is given. Without
    // one, the intent carries only the command.
    if (notificationContainer != null) {
      intent.putExtra("gallevoNotificationId",
              notificationContainer.getId());
      intent.putExtra("gallevoNotification",
              notificationContainer.getNotification());
    }

    FeatureFlags.startServiceSafely(context, intent);
  }

  /**
   * Starts the {@link TripService}.
   *
   * @param context {@link Context} of the caller.
   * @param command Integral value to represent the caller id.
   */
  public static boolean startTripService(Context context, int command) {
    DebugLogger.debugTagged(
            "GallevoServiceManager", "startTripService",
            "Starting trip service with command %d", command);
    AuthState sharedPrefs = AuthState.getInstance(context);
    Intent intent = new Intent(context, TripService.class)
            .putExtra("calledFrom", command);
    // The provider class travels by name, and only when one is configured.
    Class<?> notificationProviderClass = sharedPrefs.getNotificationProviderClass();
    if (notificationProviderClass != null) {
      intent.putExtra("notificationProviderClassName",
              notificationProviderClass.getName());
    }

    boolean success = FeatureFlags.startServiceSafely(context, intent);

    // Set from the command alone, even when the start did not succeed: command 3 clears the flag
    // and any other command sets it.
    tripServiceRunning = command != 3;

    return success;
  }
}
