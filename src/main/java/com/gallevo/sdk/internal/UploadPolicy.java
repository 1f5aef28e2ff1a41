package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

/**
 * When saved logs may be uploaded: never, only in special cases (a debug request), or always.
 */
public enum UploadPolicy implements ValueProvider {
    Never(0),
    SpecialCase(1),
    Always(2);

    public final int value;

    UploadPolicy(int value) {
        this.value = value;
    }

    /**
     * Find the enum by integral value, or {@code null} if none matches.
     */
    @Nullable
    public static UploadPolicy fromValue(int value) {
        switch (value) {
            case 0:
                return Never;
            case 1:
                return SpecialCase;
            case 2:
                return Always;
            default:
                return null;
        }
    }

    @Override
    public final int getValue() {
        return value;
    }
}
