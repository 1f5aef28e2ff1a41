/*
 * Re-authenticates the SDK against the server and reacts to the HTTP status of the reply. An
 * unauthorized or forbidden reply tears the SDK down, a success reply refreshes the stored auth
 * state, and any other status is only logged. checkKillSwitch runs on the calling thread and
 * blocks for the network call.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoOperationCallback;

import java.net.HttpURLConnection;

public final class KillSwitchPoller {

  private Context context;

  public KillSwitchPoller(Context context) {
    this.context = context;
  }

  public final int checkKillSwitch() {
    Context provider = context;
    DebugLogger.debugTagged("KillSwitchPoller", "checkApplication",
        "killSwitchPollerTask running");
    GallevoConfiguration configuration =
        AuthState.getInstance(provider).getGallevoConfiguration();
    String androidId = PublicApiUtils.getAndroidId(provider);
    // Thread.interrupted() also clears the thread's interrupt flag; an interrupted run returns 2
    // before any network request is made.
    if (Thread.interrupted()) {
      return 2;
    }
    AuthResponse response = PublicApiUtils.authenticateSdk(
        provider, configuration, androidId);
    int statusCode = response.statusCode;
    // Both 401 and 403 tear the SDK down, with no completion callback.
    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
        statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
      GallevoCore.teardown(provider, (GallevoOperationCallback) null);
    } else if (statusCode == HttpURLConnection.HTTP_OK) {
      DebugLogger.debugTagged("KillSwitchPoller",
          "checkApplication", "Application is still valid.");
      // The timer brackets only the auth-state update, not the network request.
      TraceTimer.start();
      AuthState.getInstance(provider).onAuthenticationResponse(response);
      TraceTimer.stop();
    } else {
      DebugLogger.debugTagged("KillSwitchPoller",
          "checkApplication", response.statusCode + " error checking application validity");
    }
    // Every path that reaches the request returns 0, whatever the status code.
    return 0x0;
  }
}
