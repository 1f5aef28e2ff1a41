package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

/**
 * Level of SDK log messages. A more severe level has a smaller value, so "at or above a
 * severity" is value <= that level's value.
 */
public enum LogLevel implements ValueProvider {
    Error(1),
    Warn(2),
    Info(3),
    Debug(4),
    Verbose(5);

    public final int value;

    LogLevel(int value) {
        this.value = value;
    }

    /**
     * Find the enum by integral value, or {@code null} if none matches.
     */
    @Nullable
    public static LogLevel fromValue(int value) {
        switch (value) {
            case 1:
                return Error;
            case 2:
                return Warn;
            case 3:
                return Info;
            case 4:
                return Debug;
            case 5:
                return Verbose;
            default:
                return null;
        }
    }

    @Override
    public final int getValue() {
        return value;
    }
}
