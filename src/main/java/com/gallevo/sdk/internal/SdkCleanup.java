package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.services.GallevoJobService;
import com.gallevo.sdk.services.GallevoService;
import com.gallevo.sdk.services.TripService;
import com.gallevo.sdk.utilities.GallevoContentProvider;

/**
 * Releases what a failed or replaced setup may have left behind when no SDK instance exists to
 * tear down: scheduled jobs, the setup alarm, the services, the setup flags and the open store.
 */
public final class SdkCleanup {
    private SdkCleanup() {
    }

    public static void releaseResources() {
        DebugLogger.debugTagged("SdkCleanup", "releaseResources", "Releasing SDK resources");
        final Context context = GallevoContentProvider.getProviderContext();
        if (context != null) {
            JobScheduler js = JobScheduler.getInstance(context);
            js.cancelAll();
            js.cancelTags("gallevo_lame_duck");

            SetupAlarmManager.getAlarmManager(context)
                    .cancel(SetupAlarmManager.createSetupPendingIntent(context));
            context.stopService(new Intent(context, TripService.class));
            context.stopService(new Intent(context, GallevoService.class));

            AuthState prefs = AuthState.getInstance(context);
            prefs.setSdkSetupExternally(false);
            prefs.setSdkSetupInternally(false);
        }
        GallevoJobService.cancelAllJobs();
        AuthState.resetCache();

        final CentralDataStore store = CentralDataStore.getInstance();
        if (store != null) {
            store.close();
        }
        CentralDataStore.clear();
    }
}
