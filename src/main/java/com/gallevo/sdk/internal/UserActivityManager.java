/*
 * Connects a Google Play services client for activity recognition and, once connected, requests
 * updates every 60 seconds, delivered as broadcasts to UserActivityReceiver. start begins the
 * connection. The connection callbacks post their work to HandlerHolder and wake threads waiting
 * on GallevoImpl.activitySetupLock. A failed connection is retried after 60 seconds through
 * RetryStartTask. The started, activityUpdatesActive and startPending flags together decide
 * whether refreshUpdates defers, connects or stops.
 */
package com.gallevo.sdk.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.gallevo.sdk.receiver.UserActivityReceiver;

/**
 * Manages the connection to Google Play services for user activity recognition updates.
 */
public final class UserActivityManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  /**
   * Built on first use and cleared after updates are removed, so removal uses the same cached
   * intent that the request used.
   */
  private PendingIntent activityIntent;
  public boolean activityUpdatesActive;
  public GoogleApiClient apiClient;
  /**
   * Read by RetryStartTask; stopActivityUpdates leaves it unchanged, so a scheduled retry still
   * reconnects after a failure unless refreshUpdates has cleared the flag.
   */
  boolean started = false;
  // Set when a refresh is requested while the connection is still being set up
  private boolean startPending;

  public Context appContext;

  public UserActivityManager(Context context) {
    this.appContext = context.getApplicationContext();
  }

  public final boolean start() {
    this.started = true;
    startPending = false;
    return startActivityUpdates();
  }

  public final void refreshUpdates() {
    // While connecting (started, but updates not yet active), the refresh is deferred; onConnected
    // runs refreshUpdates again once it has requested updates.
    if (started && !activityUpdatesActive) {
      startPending = true;
      return;
    }
    started = false;

    // With no client, the refresh becomes a new connection marked as pending; with a client,
    // updates are removed and the client is torn down, and started stays false.
    if (apiClient == null) {
      startPending = true;
      started = true;
      startActivityUpdates();
    } else {
      stopActivityUpdates();
    }
  }

  public final void stopActivityUpdates() {
    // Does nothing when no client exists; otherwise removal is attempted only while connected, but
    // the client is disconnected and dropped in both cases.
    if (apiClient == null) return;
    SdkStateGuard.check();

    if (apiClient.isConnected()) {
      PendingResult<Status> result = ActivityRecognition.ActivityRecognitionApi
          .removeActivityUpdates(apiClient, getActivityIntent());
      GooglePlayApiHelper.logOnFailure(result, "UserActivityManager.removeActivityUpdates");
      activityIntent = null;
    }

    apiClient.disconnect();
    apiClient = null;
    activityUpdatesActive = false;
    DebugLogger.debugTagged("UserActivityManager", "doStopActivityUpdates", "Stopping Activity Updates");
  }

  @Override
  public final void onConnected(Bundle connectionHint) {
    HandlerHolder.postWithContext(appContext, new Runnable() {
      @Override
      public final void run() {
        // The client may have been stopped between the callback and this posted run.
        if (apiClient == null) return;
        if (!apiClient.isConnected()) return;

        DebugLogger.debugTagged("UserActivityManager", "run", "%s : connected for activity updates",
            getClass().getName());
        ActivityRequestHelper.prepare();
        PendingResult<Status> result =
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient,
                60000L, getActivityIntent());
        GooglePlayApiHelper.logOnFailure(result, "UserActivityManager.requestActivityUpdates");
        activityUpdatesActive = true;

        // Handles a refresh that arrived during connection setup, now that activityUpdatesActive
        // is true.
        if (startPending) {
          startPending = false;
          refreshUpdates();
        }
      }
    });

    // Waiters on activitySetupLock are woken right away, possibly before the posted runnable has run.
    synchronized (GallevoImpl.activitySetupLock) {
      GallevoImpl.activitySetupLock.notifyAll();
    }
  }

  @Override
  public final void onConnectionFailed(@NonNull final ConnectionResult result) {
    HandlerHolder.postWithContext(appContext, new Runnable() {
      @Override
      public final void run() {
        DebugLogger.debugTagged("UserActivityManager", "run",
            getClass().getName() + ": Connection to UserActivity services failed: " + result.toString());
        new RuntimeException("Activity Detector Connection Failed - " + result.toString());
        ErrorReporter.reportError();
        stopActivityUpdates();

        // A pending refresh consumes the failure instead of scheduling a retry; otherwise
        // RetryStartTask reconnects only if started is still true.
        if (startPending) {
          startPending = false;
        } else {
          // retry connecting after 60 seconds
          HandlerHolder.postWithContextDelayed(appContext, new RetryStartTask(UserActivityManager.this), 60000L);
        }
      }
    });

    synchronized (GallevoImpl.activitySetupLock) {
      GallevoImpl.activitySetupLock.notifyAll();
    }
  }

  @Override
  public final void onConnectionSuspended(int cause) {
    GooglePlayApiHelper.handleConnectionSuspended(appContext, "UserActivityClient",
        Clock.getTimestamp(), cause);
  }

  private PendingIntent getActivityIntent() {
    if (activityIntent == null) {
      activityIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(appContext, UserActivityReceiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return activityIntent;
  }

  final boolean startActivityUpdates() {
    // Returns false while a client already exists, whether connected or still connecting, so
    // repeated calls do not build a second client.
    if (apiClient != null) return false;

    SdkStateGuard.check();
    apiClient = new GoogleApiClient.Builder(appContext)
        .addApi(ActivityRecognition.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
    // connect is asynchronous; the outcome arrives through onConnected or onConnectionFailed on
    // this instance.
    apiClient.connect();
    DebugLogger.debugTagged("UserActivityManager", "doStartActivityUpdates", "Connecting for Activity Updates");

    return true;
  }
}
