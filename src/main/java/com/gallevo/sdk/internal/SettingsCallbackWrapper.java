/*
 * Wraps a settings callback so that its onComplete is posted to the handler from
 * PublicApiUtils.createMainHandler, whatever thread reports completion. A null delegate makes the
 * wrapper do nothing.
 */
package com.gallevo.sdk.internal;

import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;

import com.gallevo.sdk.GallevoSettings;
import com.gallevo.sdk.GallevoSettingsCallback;

final class SettingsCallbackWrapper implements GallevoSettingsCallback {

    private GallevoSettingsCallback delegate;
    private Handler handler;

    SettingsCallbackWrapper(GallevoSettingsCallback settingsCallback) {
        this.delegate = settingsCallback;
        this.handler = PublicApiUtils.createMainHandler();
    }

    @AnyThread
    @Override
    public void onComplete(@Nullable final GallevoSettings gallevoSettings) {
        if (delegate == null) {
            return;
        }
        // The result is captured as a final parameter so the posted runnable can pass it on later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onComplete(gallevoSettings);
            }
        });
    }
}
