/*
 * Two mount states with integer codes: Unknown is 0 and Mount is 1.
 */
package com.gallevo.sdk.internal;

public enum MountType implements ValueProvider {
    Unknown(0),
    Mount(1);
    
    public final int value;

    private MountType(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
