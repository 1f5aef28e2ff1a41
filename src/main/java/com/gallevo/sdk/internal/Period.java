/*
 * Three period constants whose codes start at 1 and match their names.
 */
package com.gallevo.sdk.internal;

public enum Period implements ValueProvider {
    Period1(1),
    Period2(2),
    Period3(3);
    
    public final int value;

    private Period(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
