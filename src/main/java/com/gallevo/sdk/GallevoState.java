package com.gallevo.sdk;

/**
 * State of a set up SDK.
 */
public final class GallevoState {
    public GallevoConfiguration gallevoConfiguration;
    public boolean isForegroundService;
    public boolean isDriveInProgress;
}
