package com.gallevo.sdk.debug;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.internal.GallevoCore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Debug entry point that delegates to the SDK internals.
 */
public class GallevoDebug {

    /**
     * Uploads all the data gathered by the Gallevo SDK.
     *
     * @param context       The context of the client app
     * @param configuration Gallevo configuration
     * @param callback      Callback to be used when the operation has finished.
     * @param notificationContainer Notification container passed on to the SDK
     */
    public static synchronized void uploadAllGallevoData(Context context,
            @Nonnull GallevoConfiguration configuration,
            @Nonnull GallevoNotificationContainer notificationContainer,
                                                          @Nullable GallevoOperationCallback callback) {
        // The method is synchronized on GallevoDebug.class, so concurrent calls made through here
        // run one at a time. The callback may be null.
        GallevoCore.uploadAllGallevoData(context, configuration, notificationContainer, callback);
    }
}
