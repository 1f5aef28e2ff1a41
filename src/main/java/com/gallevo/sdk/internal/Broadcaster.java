package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;

/**
 * Sends the SDK's intents to the app, as explicit broadcasts to the GallevoBroadcastReceiver
 * class given at setup.
 */
public final class Broadcaster {
    private Broadcaster() {
    }

    /**
     * Dropped when no receiver class is stored or it no longer resolves.
     */
    public static void send(Context context, Intent intent) {
        Class<? extends GallevoBroadcastReceiver> receiverClass =
                AuthState.getInstance(context).getAppIntentServiceClass();
        if (receiverClass == null) {
            DebugLogger.debugTagged("Broadcaster", "send",
                    "No app receiver, dropping %s", intent.getAction());
            return;
        }
        intent.setClass(context, receiverClass);
        context.sendBroadcast(intent);
    }

    public static void broadcastAccident(Context context, AccidentInfo accidentInfo) {
        send(context, DriveIntents.createAccidentIntent(accidentInfo));
    }
}
