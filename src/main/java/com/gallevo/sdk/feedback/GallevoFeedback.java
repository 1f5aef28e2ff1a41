package com.gallevo.sdk.feedback;

import android.content.Context;
import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.internal.GallevoCore;

/**
 * A set of static methods to register feedback provided for a drive.
 */
public final class GallevoFeedback {
    /**
     * Holds only static methods and is never instantiated.
     */
    private GallevoFeedback() {
    }

    /**
     * Categories that can be assigned to a drive.
     */
    public enum DriveCategory {
        CAR,
        CAR_DRIVER,
        CAR_PASSENGER,
        TRAIN,
        BUS,
        BICYCLE,
        FOOT,
        MOTORCYCLE,
        TRANSIT,
        INVALID,
        NOT_CAR,
        OTHER;

    }

    /**
     * Provide the category of a drive.
     *
     * @param context The context of the client app
     * @param driveId Id of the drive, for which we are providing the category
     * @param category Category of the corresponding drive
     */
    public static void addDriveCategory(@NonNull Context context,
                                        @NonNull String driveId,
                                        @NonNull DriveCategory category) {
        // Services are restarted with the caller's context before the drive category is recorded.
        GallevoCore.restartServices(context);
        // The application context is passed on so that nothing kept past this call holds the
        // caller's Activity or other short-lived context.
        GallevoCore.addDriveCategoryFeedback(context.getApplicationContext(),
            driveId, category);
    }

    /**
     * Provide feedback on an event that may have occurred during a drive.
     *
     * @param context The context of the client app
     * @param driveId Id of the drive, for which we are providing the event feedback.
     * @param eventTimestamp Timestamp of the event provided by the user.
     * @param eventType Type of the event, for which we are providing the feedback.
     * @param isFalseEvent Whether the event was a false event
     */
    public static void addEventOccurrence(@NonNull Context context,
                                          @NonNull String driveId,
                                          long eventTimestamp,
                                          @NonNull GallevoEventType eventType,
                                          boolean isFalseEvent) {
        // Same order as addDriveCategory: services are restarted first, then the event feedback is
        // recorded.
        GallevoCore.restartServices(context);
        GallevoCore.addEventFeedback(context.getApplicationContext(),
            driveId, eventTimestamp, eventType, isFalseEvent);
    }
}
