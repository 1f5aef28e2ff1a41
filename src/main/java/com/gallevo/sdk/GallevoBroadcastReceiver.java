package com.gallevo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.gallevo.sdk.internal.DriveIntents;
import com.gallevo.sdk.internal.HandlerHolder;

/**
 * Extended by the app to hear about drives, accidents and settings changes. The class is passed
 * to Gallevo.setup and the SDK sends it explicit broadcasts. Every callback runs on the main
 * thread. Finished drives are read from the SDK's store on the SDK's thread first.
 */
public abstract class GallevoBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (DriveIntents.isDriveStartIntent(intent)) {
            onDriveStart(context, Gallevo.getActiveDriveInfo());
        } else if (DriveIntents.isDriveResumeIntent(intent)) {
            onDriveResume(context, Gallevo.getActiveDriveInfo());
        } else if (DriveIntents.isDriveEndIntent(intent) || DriveIntents.isDriveAnalyzedIntent(intent)) {
            final PendingResult result = goAsync();
            HandlerHolder.postToHandler(new Runnable() {
                @Override
                public void run() {
                    final DriveInfo driveInfo = new DriveInfo();
                    final boolean filled = DriveIntents.fillDriveInfo(intent, driveInfo);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A drive that cannot be read from the store is not reported.
                            if (filled) {
                                if (DriveIntents.isDriveEndIntent(intent)) {
                                    onDriveEnd(context, driveInfo);
                                } else {
                                    onDriveAnalyzed(context, driveInfo);
                                }
                            }
                            result.finish();
                        }
                    });
                }
            });
        } else if (DriveIntents.isAccidentIntent(intent)) {
            AccidentInfo accidentInfo = intent.getParcelableExtra("data");
            onAccident(context, accidentInfo);
        } else if (DriveIntents.isSettingsIntent(intent)) {
            onGallevoSettingsChange(context);
        }
    }

    /**
     * A drive started. The info is null when the SDK holds no active drive at delivery.
     */
    public abstract void onDriveStart(Context context, ActiveDriveInfo startInfo);

    /**
     * A drive interrupted by the end of the process was resumed.
     */
    public abstract void onDriveResume(Context context, ActiveDriveInfo resumeInfo);

    /**
     * A drive ended; events and ratings are added later by onDriveAnalyzed.
     */
    public abstract void onDriveEnd(Context context, DriveInfo driveInfo);

    /**
     * Analysis of a finished drive completed.
     */
    public abstract void onDriveAnalyzed(Context context, DriveInfo driveInfo);

    public abstract void onAccident(Context context, AccidentInfo accidentInfo);

    /**
     * The device settings errors or warnings changed; Gallevo.getGallevoSettings reads them.
     */
    public abstract void onGallevoSettingsChange(Context context);
}
