package com.gallevo.sdk.internal;

/**
 * Hook run before activity updates are requested. Nothing needs preparing on this platform.
 */
public final class ActivityRequestHelper {
    public static void prepare() {
    }
}
