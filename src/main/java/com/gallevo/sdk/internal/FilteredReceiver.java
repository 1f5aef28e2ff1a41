/*
 * A broadcast receiver that passes intents to handleIntent only between register and unregister
 * through a BroadcastSender, tracked by the registered flag.
 */
package com.gallevo.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class FilteredReceiver extends BroadcastReceiver {

    private boolean registered;

    public final void register(BroadcastSender broadcastSender, IntentFilter intentFilter) {
        registered = true;
        broadcastSender.register(this, intentFilter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // An intent that arrives after unregister has cleared the flag, or before register has set
        // it, is dropped here rather than handled.
        if (registered) {
            handleIntent(context, intent);
        }
    }

    public abstract void handleIntent(Context context, Intent intent);

    public final void unregister(BroadcastSender broadcastSender) {
        broadcastSender.unregister(this);
        registered = false;
    }
}
