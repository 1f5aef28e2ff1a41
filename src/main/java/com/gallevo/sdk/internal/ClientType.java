/*
 * Maps the client platform to its integer wire code and back; 1 is the only code it recognizes.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

/**
 * Platform of the client that sent a DataRecord.
 */
public enum ClientType implements ValueProvider {
    android(1);

    public final int value;

    ClientType(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return value;
    }

    @Nullable
    public static ClientType fromValue(int value) {
        switch (value) {
            case 1:
                return android;
            default:
                // Any other code, 0 included, gives null, so callers have to handle an unknown
                // platform.
                return null;
        }
    }
}
