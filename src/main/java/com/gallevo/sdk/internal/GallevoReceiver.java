package com.gallevo.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/**
 * Base of the SDK's receivers. While a trip manager already runs in this process (a warm
 * install), the intent goes to onIntentReceived with the delivering thread; otherwise it goes
 * to processIntent, which may start a drive.
 */
public abstract class GallevoReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        final boolean isOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (isWarmInstall(context)) {
            onIntentReceived(context, intent, isOnMainThread);
        } else {
            processIntent(context, intent);
        }
    }

    public abstract void onIntentReceived(Context context, Intent intent, boolean isOnMainThread);

    public abstract void processIntent(Context context, Intent intent);

    /**
     * True while this process holds a set up SDK instance with a trip manager. The instance is
     * only read, never created here.
     */
    public static boolean isWarmInstall(Context context) {
        final GallevoCore instance = GallevoCore.getInstance();
        return instance != null && instance.getTripManager() != null;
    }
}
