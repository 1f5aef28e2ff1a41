package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.gallevo.sdk.data.RecognizedActivity;

/**
 * Why a detection began, handed from the dispatching receiver to the trip state machine. The two
 * activities are set only for starts from activity recognition.
 */
public final class DriveOptions {
    public final TripSource startReason;
    @Nullable
    public final RecognizedActivity previousActivity;
    @Nullable
    public final RecognizedActivity currentActivity;

    public DriveOptions(TripSource startReason) {
        this(startReason, null, null);
    }

    public DriveOptions(TripSource startReason, @Nullable RecognizedActivity previousActivity,
                        @Nullable RecognizedActivity currentActivity) {
        this.startReason = startReason;
        this.previousActivity = previousActivity;
        this.currentActivity = currentActivity;
    }
}
