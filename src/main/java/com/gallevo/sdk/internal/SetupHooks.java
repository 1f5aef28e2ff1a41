package com.gallevo.sdk.internal;

/**
 * Runs at the start of every setup call, before any check.
 */
public final class SetupHooks {
    private SetupHooks() {
    }

    public static void onSetupStarted() {
        DebugLogger.info("GallevoImpl", "setup", "Setup started");
    }
}
