/*
 * Gives each place a detector's model can run an integer code, read through getValue, for its wire
 * value.
 */
package com.gallevo.sdk.internal;

/**
 * Where a detector's model ran.
 */
public enum ModelEnvironment implements ValueProvider {
    Server(1);

    public final int value;

    ModelEnvironment(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return value;
    }
}
