/*
 * Loads the native library zdcd through a process-wide singleton. It uses ReLinker when an
 * application context is available and System.loadLibrary otherwise. The first non-null context
 * passed to setContextAndLoad is kept and later ones are ignored, while every call starts a new
 * load.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;

import com.getkeepsafe.relinker.ReLinker;
import com.getkeepsafe.relinker.ReLinkerInstance;

/**
 * Loads the required native libraries.
 */
public final class JniLoader {
    @SuppressLint("StaticFieldLeak")
    public static final JniLoader INSTANCE = new JniLoader();

    /**
     * Always an application context, because setContextAndLoad stores getApplicationContext().
     */
    private Context appContext;

    private JniLoader() {
    }

    /**
     * Loads the given libraries.
     *
     * @param libraries all the libraries to load
     */
    private synchronized void loadLibraries(String... libraries) {
        try {
            if (appContext != null) {
                // ReLinker's diagnostic messages are routed to DebugLogger under the JniLoader
                // tag.
                ReLinkerInstance relinker = (ReLinker.log(new ReLinker.Logger() {
                    public final void log(String message) {
                        DebugLogger.debugTagged("JniLoader", "log", message);
                    }
                }));
                for (String library : libraries) {
                    relinker.loadLibrary(appContext, library);
                }
            } else {
                // Without a context, loading relies on the system library path alone.
                for (String library : libraries) {
                    System.loadLibrary(library);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            DebugLogger.error("JniLoader", "loadLibraries",
                    "Native code library failed to load.\n %s: " + e.getMessage());
            ErrorReporter.report();
            // The error is rethrown after logging and reporting, so callers still see the load
            // failure.
            throw e;
        }
    }

    /**
     * Loads the libraries using given context.
     * @param appContext application context
     */
    public static void initialize(@Nullable Context appContext) {
        JniLoader.INSTANCE.setContextAndLoad(appContext);
    }

    /**
     * Loads the libraries using given context.
     * @param appContext application context
     */
    public final void setContextAndLoad(@Nullable Context appContext) {
        if (appContext != null && this.appContext == null) {
            this.appContext = appContext.getApplicationContext();
        }
        loadLibraries("zdcd");
    }
}
