package com.gallevo.sdk;

import android.support.annotation.Nullable;

/**
 * Receives the state computed by Gallevo.getGallevoState; null when the SDK is not set up.
 */
public interface GallevoStateCallback {
    void onComplete(@Nullable GallevoState gallevoState);
}
