/*
 * Lazily creates one process-wide instance bound to the application context's
 * LocalBroadcastManager and forwards sends, registrations and unregistrations to it unchanged.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts inside this process, through the support library's LocalBroadcastManager.
 */
public final class BroadcastSender {
    /**
     * Lint flags a static field that holds a Context; only the application context reaches this
     * one, and that context lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static BroadcastSender instance;

    private final LocalBroadcastManager manager;

    private BroadcastSender(Context appContext) {
        this.manager = LocalBroadcastManager.getInstance(appContext);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * context they pass.
     */
    public static synchronized BroadcastSender getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastSender(context.getApplicationContext());
        }
        return instance;
    }

    public boolean sendBroadcast(Intent intent) {
        // Returns whether any registered receiver matched the intent.
        return manager.sendBroadcast(intent);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /**
     * A receiver that is not registered is ignored.
     */
    public void unregister(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
