package com.gallevo.sdk.internal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the samples of the last maxAgeSeconds, oldest first. A sample's time comes from
 * Timestamped.getTimestamp(), or from Record.timestamp for records. Samples older than the newest
 * one by more than the age limit are dropped when a sample is added.
 */
public final class TimedBuffer<T> {
    private final long maxAgeMillis;
    private final boolean timestamped;
    private final LinkedList<T> entries = new LinkedList<T>();

    public TimedBuffer(int maxAgeSeconds, Class<T> type) {
        this.maxAgeMillis = maxAgeSeconds * 1000L;
        this.timestamped = Timestamped.class.isAssignableFrom(type);
    }

    private long timeOf(T entry) {
        return timestamped ? ((Timestamped) entry).getTimestamp() : ((Record) entry).timestamp;
    }

    public final synchronized void add(T entry) {
        entries.addLast(entry);
        long oldestKept = timeOf(entry) - maxAgeMillis;
        while (!entries.isEmpty() && timeOf(entries.getFirst()) < oldestKept) {
            entries.removeFirst();
        }
    }

    /**
     * Samples with from <= time <= to, in the order they were added.
     */
    public final synchronized List<T> getRange(long from, long to) {
        List<T> range = new ArrayList<T>();
        for (T entry : entries) {
            long time = timeOf(entry);
            if (time >= from && time <= to) {
                range.add(entry);
            }
        }
        return range;
    }
}
