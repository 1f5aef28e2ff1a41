package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.data.ClientSnapshot;

import java.util.List;

/**
 * One upload run: the stored data of every configured type from its upload watermark up to the
 * time the upload rules allow goes to the SQS queue, and each watermark moves up to the last point
 * sent; then the debug data and the log files are uploaded.
 * Status: 0 done, 1 a send failed (reschedule), 2 interrupted or unable to run.
 */
public final class UploadTask {

    private static final String TAG = "UploadTask";

    /** Points fetched per data type in one round. */
    private static final int MAX_POINTS_PER_FETCH = 10000;

    /** When set, the upload job reports success without uploading. */
    @VisibleForTesting
    public static boolean skipUpload;

    /** When set, an upload on request schedules no upload job after it. */
    @VisibleForTesting
    public static boolean uploadDisabled;

    private final Context context;

    public UploadTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public final int runJob() {
        if (ManifestConfig.isUploadDisabled(context)) {
            DebugLogger.debugTagged(TAG, "runJob", "Upload disabled in manifest");
            return 0;
        }
        AuthState prefs = AuthState.getInstance(context);
        DetectionSettings config = prefs.getBinarySdkConfig();
        GallevoConfiguration configuration = prefs.getGallevoConfiguration();
        CentralDataStore store = CentralDataStore.getInstance();
        if (config == null || config.deviceSettings == null || configuration == null
                || store == null) {
            DebugLogger.debugTagged(TAG, "runJob", "SDK not set up, nothing to upload");
            return 2;
        }
        DeviceState deviceState = DeviceState.fromContext(context, config.deviceSettings);

        int status = uploadStore(store, prefs.getDriverId(), configuration.getDriverId(), config,
                deviceState);
        if (Thread.currentThread().isInterrupted()) {
            return 2;
        }

        new DebugDataUploader(context, store.debugDataStore).upload(config.deviceSettings);
        if (Thread.currentThread().isInterrupted()) {
            return 2;
        }

        return StatusMerger.merge(status,
                new LogFileUploader(context, prefs.getDriverId())
                        .uploadLog(SdkConfigCodec.getLoggingConfig(config), deviceState));
    }

    /**
     * Uploads the data of one driver's store.
     *
     * @param driverId the SDK's id of the driver (the store's id)
     * @param userId   the app's id of the driver
     */
    static int uploadStore(CentralDataStore store, String driverId, String userId,
                           DetectionSettings config, DeviceState deviceState) {
        List<DataTypeUploadConfig> uploadConfigs = config.deviceSettings.dataTypeUploadConfigs;
        if (uploadConfigs == null || uploadConfigs.isEmpty()) {
            return 0;
        }
        UploaderConfig uploaderConfig = SdkKeyCodec.decodeSdkKey(config.sdkKey);
        if (uploaderConfig == null) {
            DebugLogger.debugTagged(TAG, "uploadStore", "Couldn't initialize the uploader.");
            return 2;
        }
        SqsUploader uploader = new SqsUploader(uploaderConfig.applicationId, driverId, userId,
                uploaderConfig.queueUrl,
                new BasicAWSCredentials(uploaderConfig.accessKey, uploaderConfig.secretKey));
        DataPointFetcher fetcher = new DataPointFetcher(store, config);

        int status = 0;
        for (DataTypeUploadConfig uploadConfig : uploadConfigs) {
            if (Thread.currentThread().isInterrupted()) {
                return 2;
            }
            // Accident summaries are built and sent by AccidentUploadTask when the accident
            // happens; they are not stored.
            if (uploadConfig.dataType == null
                    || uploadConfig.dataType == DataPointType.AccidentSummary) {
                continue;
            }
            long until = UploadRules.getUploadUntilTimestamp(uploadConfig, deviceState);
            if (until < 0) {
                continue;
            }
            status = StatusMerger.merge(status,
                    uploadType(store, fetcher, uploader, uploadConfig.dataType, until));
        }
        return status;
    }

    /**
     * Sends the points of one type after its watermark and up to {@code until}, round by round.
     */
    private static int uploadType(CentralDataStore store, DataPointFetcher fetcher,
                                  SqsUploader uploader, DataPointType type, long until) {
        while (true) {
            ClientSnapshot snapshot = store.getClientSnapshot();
            long watermark = snapshot.getUploadWatermark(type);
            if (watermark >= until) {
                return 0;
            }
            // The range is inclusive, so the point at the watermark itself is not sent again.
            List<? extends Record> points =
                    fetcher.fetchDataPoints(type, watermark + 1, until, MAX_POINTS_PER_FETCH);
            if (points.isEmpty()) {
                return 0;
            }
            long sentUntil = uploader.uploadDataPoints(points);
            if (sentUntil > watermark) {
                snapshot.setUploadWatermark(type, sentUntil);
                store.save(snapshot);
                store.flush(true);
            }
            if (sentUntil != points.get(points.size() - 1).timestamp) {
                DebugLogger.debugTagged(TAG, "uploadType",
                        "Upload of %s stopped at %d", type.name(), sentUntil);
                return Thread.currentThread().isInterrupted() ? 2 : 1;
            }
            if (points.size() < MAX_POINTS_PER_FETCH) {
                return 0;
            }
        }
    }
}
