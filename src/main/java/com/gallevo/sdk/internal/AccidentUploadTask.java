package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads an accident summary built from the trip and its stored events.
 */
public final class AccidentUploadTask implements Runnable {

    /**
     * Uploads one accident summary, covering the trip's events from trip start to the accident
     * time, with up to three attempts.
     */
    private static final String TAG = "AccidentUploadTask";

    private final Context appContext;

    private Trip trip;

    private long timestamp;

    private CentralDataStore dataStore;

    private SqsUploader uploader;

    /**
     * Do not call this constructor directly, always use the {@link #create(Context,
     * CentralDataStore, Trip, long)} method.
     */
    @VisibleForTesting
    private AccidentUploadTask(Context context,
                               CentralDataStore dataStore,
                               Trip trip,
                               long timestamp,
                               SqsUploader uploader) {
        this.appContext = context;
        this.trip = trip;
        this.timestamp = timestamp;
        this.dataStore = dataStore;
        this.uploader = uploader;
    }

    /**
     * Creates an {@link AccidentUploadTask} instance.
     *
     * @param context   Application context.
     * @param trip      Details of the trip during which an accident occurred.
     * @param timestamp Timestamp when the accident occurred.
     * @return Instance of {@link AccidentUploadTask} instance. Returns a null if the uploader
     * configuration could not be obtained from the SDK key.
     */
    @Nullable
    public static AccidentUploadTask create(Context context,
                                            CentralDataStore dataStore,
                                            Trip trip,
                                            long timestamp) {

        AuthState sharedPreferences =
                AuthState.getInstance(context);
        String userId = sharedPreferences.getDriverId();
        String applicationId = sharedPreferences.getApplicationId();
        String driverId = sharedPreferences.getGallevoConfiguration().getDriverId();
        String sdkKey = sharedPreferences.getBinarySdkConfig().sdkKey;
        UploaderConfig uploaderConfig = SdkKeyCodec.decodeSdkKey(sdkKey);
        if (uploaderConfig == null) {
            DebugLogger.debugTagged(TAG, "create", "Couldn't initialize the uploader. SDK key is NULL.");
            return null;
        }
        // Credentials and queue URL come only from the decoded SDK key. The user and driver ids
        // come from shared preferences.
        BasicAWSCredentials credentials =
                new BasicAWSCredentials(uploaderConfig.accessKey, uploaderConfig.secretKey);
        SqsUploader uploader =
                new SqsUploader(applicationId, userId, driverId, uploaderConfig.queueUrl, credentials);
        return new AccidentUploadTask(context, dataStore, trip, timestamp, uploader);
    }

    @Override
    public void run() {

        if (ManifestConfig.isUploadDisabled(appContext)) {
            DebugLogger.debugTagged(TAG, "run", "Upload disabled in manifest");
            return;
        }

        // A null store or uploader ends the task without uploading.
        if (dataStore == null || uploader == null) {
            DebugLogger.debugTagged(TAG, "run", "Couldn't complete AccidentUploadTask as datastore or uploader is NULL.");
            return;
        }

        // see if the trip is within the accident summary upload window
        AuthState sharedPreferences = AuthState.getInstance(appContext);
        DetectionSettings config = sharedPreferences.getBinarySdkConfig();
        // Stays -1 when no AccidentSummary upload config exists, and then every trip with a
        // non-negative timestamp returns at the check below.
        long uploadUntil = -1;
        if(config.deviceSettings != null && config.deviceSettings.dataTypeUploadConfigs != null){
            DeviceState deviceState = DeviceState.fromContext(appContext, config.deviceSettings);
            for(DataTypeUploadConfig dataTypeUploadConfig : config.deviceSettings.dataTypeUploadConfigs) {
                // Only the first AccidentSummary entry is used.
                if(dataTypeUploadConfig.dataType == DataPointType.AccidentSummary) {
                    uploadUntil = UploadRules.getUploadUntilTimestamp(dataTypeUploadConfig, deviceState);
                    break;
                }
            }
        }

        if (trip.timestamp > uploadUntil) {
            // trip outside the upload window, bail
            return;
        }

        AccidentSummary accidentSummary = new AccidentSummary();
        accidentSummary.timestamp = timestamp;
        accidentSummary.trip = trip;
        // The events span from the trip's start timestamp to the accident timestamp.
        accidentSummary.events = dataStore.getEvents(trip.timestamp, timestamp, false);
        List<AccidentSummary> dataPoints = new ArrayList<>(1);
        dataPoints.add(accidentSummary);

        final int NUM_UPLOAD_ATTEMPTS = 3;
        // At most 3 attempts. The loop stops early once uploadDataPoints returns a positive value.
        // A failure after the last attempt is dropped silently.
        for (int i = 0;
             i < NUM_UPLOAD_ATTEMPTS && uploader.uploadDataPoints(dataPoints) <= 0;
             i++) {
            // keep uploading until accident sqs upload was successful
        }
    }
}
