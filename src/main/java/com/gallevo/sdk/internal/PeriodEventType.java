/*
 * Marks a period's start or end with codes 1 and 2; no constant uses 0.
 */
package com.gallevo.sdk.internal;

public enum PeriodEventType implements ValueProvider {
    Start(1),
    End(2);
    
    public final int value;

    private PeriodEventType(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
