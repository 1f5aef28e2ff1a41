package com.gallevo.sdk.internal;

/**
 * Messages of operation results shared by several checks.
 */
public final class ErrorMessages {
    public static final String ANDROID_VERSION_NOT_SUPPORTED =
            "Cannot setup Gallevo SDK as it needs Android 4.2 (API level 17) or later.";

    private ErrorMessages() {
    }
}
