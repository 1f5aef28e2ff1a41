/*
 * Creates threads named from the given prefix and a per-factory counter that starts at 1. For
 * example, prefix "io" gives io-1, then io-2.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final String namePrefix;

    public NamedThreadFactory(@NonNull String prefix) {
        namePrefix = prefix;
    }

    @Override
    public Thread newThread(@Nullable Runnable runnable) {
        return new Thread(runnable, namePrefix + "-" + threadCounter.getAndIncrement());
    }

}
