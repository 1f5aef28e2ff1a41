package com.gallevo.sdk.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the last capacity entries; adding to a full buffer overwrites the oldest one.
 */
public final class MotionRingBuffer<T> {
    private final Object[] slots;
    private int start = 0;
    private int size = 0;

    public MotionRingBuffer(int capacity, Class<T> type) {
        this.slots = new Object[capacity];
    }

    public final void add(T entry) {
        if (size < slots.length) {
            slots[(start + size) % slots.length] = entry;
            size++;
        } else {
            slots[start] = entry;
            start = (start + 1) % slots.length;
        }
    }

    /**
     * A copy of the entries, oldest first.
     */
    @SuppressWarnings("unchecked")
    public final List<T> snapshot() {
        List<T> copy = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            copy.add((T) slots[(start + i) % slots.length]);
        }
        return copy;
    }
}
