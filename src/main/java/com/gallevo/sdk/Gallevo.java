package com.gallevo.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallevo.sdk.internal.EventManager;
import com.gallevo.sdk.internal.GallevoCore;
import com.gallevo.sdk.internal.Period;
import com.gallevo.sdk.internal.PublicApiUtils;

import java.util.Map;

/**
 * The SDK's public entry point. Every call passes straight through to the SDK core; asynchronous
 * calls report to their callback on the caller's looper, or the main looper when the caller has
 * none.
 */
public final class Gallevo {
    /**
     * Holds only static methods and is never instantiated.
     */
    private Gallevo() {
    }

    public static void setup(Context context,
                             @NonNull GallevoConfiguration configuration,
                             @Nullable Class<? extends GallevoBroadcastReceiver> broadcastReceiverClass,
                             @Nullable Class<? extends GallevoNotificationProvider> notificationProviderClass,
                             @Nullable GallevoOperationCallback callback) {
        GallevoCore.setup(context, configuration, broadcastReceiverClass, notificationProviderClass,
                callback);
    }

    public static void teardown(Context context, @Nullable GallevoOperationCallback callback) {
        GallevoCore.teardown(context, callback);
    }

    /**
     * Deletes all data the SDK stored on the device. Refused while the SDK is set up.
     */
    public static void wipeOut(Context context, GallevoOperationCallback callback) {
        GallevoCore.wipeOut(context, callback);
    }

    public static void setDriveDetectionMode(Context context,
                                             GallevoDriveDetectionMode driveDetectionMode,
                                             GallevoOperationCallback callback) {
        GallevoCore.setDriveDetectionMode(context, driveDetectionMode, callback);
    }

    public static void startDrive(Context context, @Nullable String trackingId,
                                  @Nullable GallevoOperationCallback callback) {
        GallevoCore.startDrive(context, trackingId, callback);
    }

    public static void stopManualDrive(Context context, @Nullable GallevoOperationCallback callback) {
        GallevoCore.stopManualDrive(context, callback);
    }

    public static GallevoOperationResult startSession(Context context, String sessionId) {
        return GallevoCore.startSession(context, sessionId);
    }

    public static GallevoOperationResult stopSession(Context context) {
        return GallevoCore.stopSession(context);
    }

    public static void startInsurancePeriod(Context context, Period insurancePeriod,
                                            @Nullable GallevoOperationCallback callback) {
        GallevoCore.startInsurancePeriod(context, insurancePeriod, callback);
    }

    public static void startDriveWithInsurance(Context context, String trackingId,
                                               @NonNull Period insurancePeriod,
                                               @Nullable GallevoOperationCallback callback) {
        GallevoCore.startDriveWithInsurance(context, trackingId, insurancePeriod, callback);
    }

    public static void stopInsurancePeriod(@NonNull Context context,
                                           @Nullable GallevoOperationCallback callback) {
        GallevoCore.stopInsurancePeriod(context, callback);
    }

    public static GallevoOperationResult sendDebugReport(Context context) {
        return GallevoCore.sendDebugReport(context);
    }

    public static void triggerMockAccident(Context context, GallevoAccidentConfidence confidence,
                                           @Nullable GallevoOperationCallback callback) {
        GallevoCore.triggerMockAccident(context, confidence, callback);
    }

    public static boolean isSdkSetup(Context context) {
        return GallevoCore.isSdkSetup(context);
    }

    /**
     * Null when the SDK is not set up.
     */
    @Nullable
    public static GallevoState getState(Context context) {
        return GallevoCore.getState(context);
    }

    public static void getGallevoState(Context context, GallevoStateCallback callback) {
        GallevoCore.getGallevoState(context, callback);
    }

    /**
     * The callback is not called while the SDK is not set up.
     */
    public static void getGallevoSettings(Context context, @NonNull GallevoSettingsCallback callback) {
        GallevoCore.getGallevoSettings(context, callback);
    }

    /**
     * The drive in progress in this process, or null. Like getState, it reads the SDK instance
     * without creating it.
     */
    @Nullable
    public static ActiveDriveInfo getActiveDriveInfo() {
        GallevoCore instance = GallevoCore.getInstance();
        return instance == null ? null : instance.getActiveDriveInfo();
    }

    /**
     * Which event types this device can detect.
     */
    public static Map<GallevoEventType, Boolean> getEnabledEventTypes(Context context) {
        return EventManager.getEnabledEventTypes(context);
    }

    /**
     * Driver, session and tracking ids must be non-empty and contain none of the characters
     * '?', ' ', '\\', '&', '/', ';' and '#'.
     */
    public static boolean isValidInputParameter(String input) {
        return PublicApiUtils.isValidInputParameter(input);
    }
}
