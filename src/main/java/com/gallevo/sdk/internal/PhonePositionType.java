package com.gallevo.sdk.internal;

/**
 * Where the phone was during a trip, from the mount fraction (TripUtil.getPhonePosition).
 */
public enum PhonePositionType implements ValueProvider {
    Unknown(0),
    Mount(1);

    public final int value;

    PhonePositionType(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return value;
    }
}
