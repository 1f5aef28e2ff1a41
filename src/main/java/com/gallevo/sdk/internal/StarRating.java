package com.gallevo.sdk.internal;

/**
 * Rating of one part of a trip score; NA when the scorer gave none.
 */
public enum StarRating implements ValueProvider {
    NA(0),
    ONE(1),
    TWO(2),
    THREE(3),
    FOUR(4),
    FIVE(5);

    public final int value;

    StarRating(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return value;
    }
}
