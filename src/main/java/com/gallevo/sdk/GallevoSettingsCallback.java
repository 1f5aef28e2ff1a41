package com.gallevo.sdk;

import android.support.annotation.Nullable;

/**
 * Receives the device settings that affect drive detection.
 */
public interface GallevoSettingsCallback {
    void onComplete(@Nullable GallevoSettings gallevoSettings);
}
