package com.gallevo.sdk.internal;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.gallevo.sdk.data.Driver;

import java.util.List;

/**
 * Uploads what is left in the databases of drivers other than the current one (an earlier driver
 * of this app), up to their upload watermarks, as a one-shot job.
 */
public final class LameDuckTask {

    private static final String TAG = "LameDuckTask";
    private static final String JOB_TAG = "gallevo_lame_duck";
    private static final String EXTRA_DRIVER_IDS = "driveIds";

    private LameDuckTask() {
    }

    /**
     * Schedules one lame duck job for these driver ids, about an interval from now; nothing when
     * there are none.
     */
    public static void schedule(JobScheduler scheduler, List<String> driverIds) {
        if (driverIds == null || driverIds.isEmpty()) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putStringArray(EXTRA_DRIVER_IDS, driverIds.toArray(new String[driverIds.size()]));
        JobScheduler.JobType type = JobScheduler.JobType.LAME_DUCK_WATERMARK;
        scheduler.submit(scheduler.newJob(JOB_TAG, type.constraints, type.intervalSeconds,
                type.intervalSeconds, extras));
    }

    public static int runJob(Context context, JobParameters parameters) {
        String[] driverIds = parameters.getExtras().getStringArray(EXTRA_DRIVER_IDS);
        if (driverIds == null) {
            return 0;
        }
        return getStatus(context, driverIds);
    }

    /**
     * Uploads each driver's database that still exists. Status as in UploadTask.
     */
    public static int getStatus(Context context, String[] driverIds) {
        DetectionSettings config = AuthState.getInstance(context).getBinarySdkConfig();
        if (config == null || config.deviceSettings == null) {
            return 2;
        }
        DeviceState deviceState = DeviceState.fromContext(context, config.deviceSettings);
        int status = 0;
        for (String driverId : driverIds) {
            if (Thread.currentThread().isInterrupted()) {
                return 2;
            }
            CentralDataStore store = CentralDataStore.forDriver(driverId);
            if (store == null) {
                continue;
            }
            store.inUse = true;
            try {
                DebugLogger.debugTagged(TAG, "getStatus", "Uploading data of driver %s", driverId);
                status = StatusMerger.merge(status, UploadTask.uploadStore(store, driverId,
                        getUserId(store), config, deviceState));
            } finally {
                store.release();
            }
        }
        return status;
    }

    /** The app's id of the driver, from the newest driver record of the store; null if none. */
    private static String getUserId(CentralDataStore store) {
        List<Driver> drivers = store.getRange(Driver.class, 0, Clock.getTimestamp(), 1,
                CentralDataStore.SortOrder.DESCENDING);
        return drivers.isEmpty() ? null : drivers.get(0).userId;
    }
}
