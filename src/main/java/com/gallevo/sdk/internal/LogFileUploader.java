/*
 * Uploads the gzipped SDK log files kept on disk, one LogFileType directory at a time, as JSON
 * posts to the debug-data endpoint. uploadLog decides the log level threshold and runs
 * uploadLevels twice: once for this SDK key's directories and once for the null-key directories if
 * the driver directory exists. uploadLevels picks an upload timestamp per file type from the save
 * config's policies and the device state, then walks the sorted files, skipping uploaded, current
 * and badly named ones. uploadFile reads each file through buildUploadPayload, which fills
 * pointCount and startTimestamp as side effects, and then posts it with retries. The counters are
 * instance fields shared across these calls, so one uploader should not run two uploads at once.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.gallevo.sdk.GallevoConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogFileUploader {

    /**
     * Set by buildUploadPayload for the file being read and added to totalPoints only after a
     * successful post.
     */
    private int pointCount = 0;
    /**
     * Reset only at the start of uploadLog, so the three failed attempts allowed are shared by
     * every file and both directory passes in one call.
     */
    private int retryCount = 0;
    private int totalPoints = 0;
    private int fileCount = 0;
    private long byteCount = 0;
    private long lastTimestampUploaded = 0;
    /**
     * The timestamp of the first log entry of the file last read; uploadFile compares it against
     * the upload timestamp.
     */
    private long startTimestamp = 0;
    private final String sdkKey;
    private final Context context;
    /**
     * Set true for each file type in uploadLevels and cleared by uploadFile once a file's first
     * entry is later than the upload timestamp, which ends the walk for that type.
     */
    private boolean uploading = false;
    private long endTimestamp = 0;
    private int uploadedFileCount = 0;

    public LogFileUploader(Context context, String sdkKey) {
        this.sdkKey = sdkKey;
        this.context = context;
    }


    /**
     * Uploads the saved SDK log files.
     * @return 0 on success, otherwise a failure status.
     */
    public int uploadLog(@NonNull LogSaveConfig saveConfig,
                         DeviceState deviceState) {
        // Per-call counters start fresh; a failure budget left over from an earlier call would
        // otherwise block this one.
        retryCount = 0;
        uploadedFileCount = 0;
        // A save config without an upload policy (the default) is reported as success (0), and
        // nothing is uploaded.
        if (saveConfig.uploadPolicy == null) {
            DebugLogger.debugTagged("LogFileUploader", "uploadLogForNonNullAndNullDriverID",
                    "Log's Save Config is not set");
            return 0;
        }

        AuthState shared =
                AuthState.getInstance(this.context);
        GallevoConfiguration configuration =
                shared.getGallevoConfiguration();
        // Without a stored configuration there is no value to send as driverId, and status 2 is
        // returned.
        if (configuration == null) {
            return 2;
        }
        String driverId = configuration.getSdkKey();

        String uploadUrl =
                "https://sdk-api.telematics.example/v1/debug_data?encoding_format=gzjson";

        // DebugLogger's threshold holds android.util.Log priority constants. Each one is mapped to
        // a LogLevel, and any other value falls back to Debug.
        int loggingThreshold = DebugLogger.logThreshold;

        LogLevel logThreshold;
        switch (loggingThreshold) {
            case Log.ERROR :
                logThreshold = LogLevel.Error;
                break;
            case Log.WARN :
                logThreshold = LogLevel.Warn;
                break;
            case Log.INFO :
                logThreshold = LogLevel.Info;
                break;
            case Log.DEBUG :
                logThreshold = LogLevel.Debug;
                break;
            case Log.VERBOSE :
                logThreshold = LogLevel.Verbose;
                break;
            default :
                logThreshold = LogLevel.Debug;
                break;
        }
        // the LogLevel to filter the files by
        LogLevel minLogLevel = saveConfig.logLevel;
        // The first pass covers the directories under this uploader's sdkKey.
        int result = uploadLevels(uploadUrl, this.sdkKey, minLogLevel,
                logThreshold, deviceState, saveConfig, driverId);
        if (Thread.currentThread().isInterrupted()) {
            return 2;
        }

        File driverDir =
                LogFileCache.getDriverDir(this.context, null);

        // The second pass passes a null sdkKey to reach the null-key directories and runs only
        // when the driver directory exists; otherwise 0 stands in as its result. Both arguments
        // are evaluated before StatusMerger.merge, so the second pass runs even when the first one
        // failed.
        return StatusMerger.merge(result, driverDir.exists()
                ? uploadLevels(uploadUrl, null, minLogLevel, logThreshold,
                        deviceState, saveConfig, driverId)
                : 0);
    }

    @VisibleForTesting
    private int uploadLevels(String uploadUrl, @Nullable String sdkKey,
                             LogLevel minLogLevel, LogLevel threshold,
                             DeviceState deviceState, LogSaveConfig saveConfig,
                             String driverId) {
        for (LogFileType fileType : LogFileType.values()) {

            // -1 means this file type is not uploaded on this pass; any value of 0 or more enables
            // it.
            long uploadTimestamp = -1;
            uploading = true;
            LogFileTypeSelector.select(fileType);
            if (Thread.currentThread().isInterrupted()) {
                return 2;
            }
            // Types at or below the saved level use the ordinary policies: anything but Never
            // allows upload with the current time as cutoff. If that is refused, a positive
            // debugTimestamp with both policies set to Always uses that timestamp instead.
            if (minLogLevel != null && fileType.level.value <= minLogLevel.value) {
                if (UploadRules.isUploadAllowed(
                        saveConfig.uploadPolicy != UploadPolicy.Never,
                        saveConfig.triggerPolicy != TriggerPolicy.Never,
                        deviceState)) {
                    uploadTimestamp = Clock.getTimestamp();
                } else if (deviceState.debugTimestamp > 0 && UploadRules.isUploadAllowed(
                                            saveConfig.uploadPolicy ==
                                            UploadPolicy.Always,
                                            saveConfig.triggerPolicy ==
                                            TriggerPolicy.Always,
                                            deviceState)) {
                    uploadTimestamp = deviceState.debugTimestamp;
                }
            } else if (deviceState.debugTimestamp > 0 &&
                    fileType.level.value <= threshold.value &&
                    UploadRules.isUploadAllowed(
                            saveConfig.uploadPolicy ==
                            UploadPolicy.Always,
                            saveConfig.triggerPolicy ==
                            TriggerPolicy.Always,
                            deviceState)) {
                uploadTimestamp = deviceState.debugTimestamp;
            }
            if (uploadTimestamp >= 0) {
                // The repair runs before the directory is listed, so the listing reflects any file
                // it changes.
                LogFileCache.repairLogFile(this.context, sdkKey, fileType);

                File sdkLogDir =
                        LogFileCache.getLogTypeDir(this.context, sdkKey, fileType);
                if (sdkLogDir.exists()) {
                    final File[] sdkLogFiles = sdkLogDir.listFiles();
                    // Upload the files in name order.
                    Arrays.sort(sdkLogFiles);
                    int position = 0;
                    // These totals are per file type and feed only the summary log written after
                    // the loop.
                    this.totalPoints = 0;
                    fileCount = 0;
                    byteCount = 0;
                    lastTimestampUploaded = 0;
                    while (position < sdkLogFiles.length && uploading) {
                        //Check if the timestamp is an actual timestamp
                        //Before upload.
                        position =
                                findNextUploadableFile(sdkLogFiles, position);
                        // No uploadable file is left. Incrementing position lets the loop
                        // condition end the walk.
                        if (position >= sdkLogFiles.length) {
                            position++;
                            continue;
                        }
                        final File file = sdkLogFiles[position];
                        // The file was already accepted by findNextUploadableFile, so this parse
                        // succeeds and yields its name timestamp.
                        final long timestamp = parseFileTimestamp(file);
                        int uploadStatus =
                                uploadFile(file, uploadUrl, fileType,
                                        sdkLogDir, timestamp,
                                        uploadTimestamp, driverId);
                        // A non-zero status (1 for retries used up, 2 for interruption) stops
                        // every remaining file and file type.
                        if (uploadStatus != 0) {
                            return uploadStatus;
                        }
                        position++;

                    }
                    if (totalPoints > 0) {
                        DebugLogger.debugTagged("LogFileUploader", "uploadLog",
                                "Uploaded Log data: points: %d " +
                                " files: %d " +
                                " bytes: %d " +
                                " lastTimestampUploaded: %d " +
                                " for Level %s ",
                                totalPoints, fileCount, byteCount,
                                lastTimestampUploaded,
                                fileType.name());

                    }
                }
            }
        }
        return 0;
    }

    /**
     * Takes the digits before ".txt" as the file's timestamp. Any name that does not end in
     * ".txt", or whose leading part is not a number, causes the file to be deleted and -1 to be
     * returned.
     */
    private static long parseFileTimestamp(final File file) {
        try {
            if (file.getName().endsWith(".txt")) {
                String[] timestamp =
                        file.getName().split(".txt");
                if (timestamp.length > 0) {
                    return Long.parseLong(timestamp[0]);
                } else {
                    deleteFile(file);
                }
            } else {
                deleteFile(file);
            }
        } catch (NumberFormatException exception) {
            deleteFile(file);
        }
        return -1;
    }

    private static void deleteFile(File file) {
        DebugLogger.warn("LogFileUploader", "deleteFile",
                "Improper File Name " + file.getName());
        if (!file.delete()) {
            DebugLogger.warn("LogFileUploader", "deleteFile",
                    "Unable to delete " + file.getName() + "file");
        }
    }

    /**
     * Upload's the file specified.
     * @param file file to be uploaded
     * @param filetype type of the log file
     * @param uploadTimestamp the file is uploaded only if this is not before
     *                        the file's first log entry.
     * @param cacheDir directory holding the file
     * @param timestamp timestamp taken from the file name
     * @return 0 on success or when skipped, 1 when the retries are used up,
     *         2 when the thread is interrupted.
     */
    private int uploadFile(File file, String uploadUrl, LogFileType filetype,
                           File cacheDir, long timestamp,
                           long uploadTimestamp, String driverId) {
        // Cleared first so that pointCount reflects only this file when it is added to
        // totalPoints.
        pointCount = 0;
        String postData = readLogFile(filetype, file);

        // An empty payload means the file could not be read or holds no usable entries. It is
        // skipped as a success and left in place.
        if (postData.length() == 0) {
            return 0;
        }

        // startTimestamp was just set by readLogFile to this file's first entry. A file that
        // starts after the cutoff is not posted.
        if (uploadTimestamp >= startTimestamp) {
            // Stops after a 200 response or once three failures have accumulated across the whole
            // uploadLog call.
            while (retryCount < 3) {
                if (Thread.currentThread().isInterrupted()) {
                    return 2;
                }
                RawResponse rawResponse = postSdkLog(uploadUrl,
                        postData, driverId);

                if (rawResponse.statusCode == 200) {
                    lastTimestampUploaded = timestamp;
                    this.totalPoints += pointCount;
                    this.fileCount += 1;
                    this.uploadedFileCount += 1;
                    this.byteCount += file.length();

                    // Renaming to the "uploaded_" prefix is what makes findNextUploadableFile skip
                    // this file on later runs.
                    File finishedFile = new File(cacheDir,
                            "uploaded_" + file.getName());
                    if (!file.renameTo(finishedFile)) {
                        DebugLogger.warn("LogFileUploader", "uploadFile", "Unable to rename " +
                                "Current file:" + file.getName());
                    }
                    break;
                } else {
                    retryCount++;
                    DebugLogger.warn("LogFileUploader", "uploadFile",
                            "SdkLog upload failed with status: %d",
                            rawResponse.statusCode);
                }
            }
            if (retryCount >= 3) {
                return 1;
            }
        } else {
            // Files are sorted by name, so later files are assumed to start later still. Clearing
            // the flag ends the walk for this file type.
            uploading = false;
        }
        return 0;
    }

    @VisibleForTesting
    private RawResponse postSdkLog(String sdkLogUrl, String sdkLogJson, String driverId) {
        return SdkHttpFunctions
                .postLog("sdkLog", this.context, sdkLogUrl,
                        sdkLogJson, driverId);

    }

    // Reads a gzipped log file and returns its JSON upload payload, or an
    // empty string when it cannot be read.
    @VisibleForTesting
    private String readLogFile(LogFileType filetype, File inputFile) {
        // Stays empty when reading or JSON handling fails; uploadFile treats that as a file to
        // skip.
        String uploadData = "";

        try {
            uploadData = buildUploadPayload(filetype.level.value, new FileInputStream(inputFile));
        } catch (IOException e) {
            ErrorReporter.report();
            DebugLogger.warn("LogFileUploader", "readFromFile",
                    "Unable to read in a File:" + filetype);
        } catch (JSONException e) {
            ErrorReporter.report();
            DebugLogger.warn("LogFileUploader", "readFromFile",
                    "Unable to make jsonObject of Sdklog:"+ filetype);
        }
        return uploadData;
    }

    /**
     * Decompresses the whole file and splits it into a header line followed by one JSON log entry
     * per line. Returns "" when any part is missing. Otherwise it returns a JSON object of type
     * SdkLog whose key comes from the header and the first and last entry timestamps, and whose
     * value holds the entry lines as one bracketed string.
     */
    private String buildUploadPayload(int level, InputStream inputStream) throws IOException, JSONException {
        new LogUnzipper();
        byte[] rawCompressedData = FilePaths.readBytes(inputStream);
        InputStream rawIn = new ByteArrayInputStream(rawCompressedData);
        // The raw bytes are read fully and only then gunzipped, so the whole file is held in
        // memory twice.
        byte[] data = FilePaths.readBytes(new GZIPInputStream(rawIn));
        String payload = new String(data, Charset.forName("UTF-8"));
        if (payload.length() <= 0)
            return "";

        int headerNewlinePos = payload.indexOf('\n');
        if (headerNewlinePos == -1)
            return "";

        // The header is everything before the first newline. A null result from the parser means
        // the file cannot be described and is skipped.
        LogHeader logHeader =
                LogHeader.fromJson(payload.substring(0, headerNewlinePos));
        if (logHeader == null) {
            return "";
        }

        // Fill in the driver and application id when the header has none.
        // A header with no applicationId gets the stored driver id and application id, but only
        // when the SDK was set up internally.
        if (logHeader.applicationId == null) {
            AuthState sharedPreferences =
                    AuthState.getInstance(context);
            if (sharedPreferences.isSdkSetupInternally()) {
                logHeader = new LogHeader(logHeader,
                        sharedPreferences.getApplicationId(),
                        sharedPreferences
                        .getGallevoConfiguration().getDriverId());
            }
        }


        // The header was the only line, so there are no entries to send.
        if (headerNewlinePos == payload.length() -1 ) {
            return "";
        }

        String payloadData = payload.substring(headerNewlinePos + 1, payload.length());

        LogEntry firstPoint = null;
        int firstPointNewlinePos = -1;

        // Scans forward line by line until one parses as a LogEntry, skipping lines that throw
        // JSONException. If no newline-terminated line parses, the file yields "".
        while (firstPoint == null) {
            int startPos = firstPointNewlinePos + 1;
            int nextNewlinePos = payloadData.indexOf('\n', startPos);
            if (nextNewlinePos == -1)
                return "";

            String pointJson = payloadData.substring(startPos, nextNewlinePos);
            try {
                firstPoint = LogEntry.fromJson(pointJson);
                firstPointNewlinePos = nextNewlinePos;
            } catch (JSONException e) {
                firstPointNewlinePos = nextNewlinePos;
            }
        }

        int len = payloadData.length();
        LogEntry lastPoint = null;
        int lastPointNewlinePos = len;
        // Scans backward from the end for the last line that parses. If the scan reaches the start
        // without another newline, the first entry is reused as the last.
        while (lastPoint == null) {
            int endPos = lastPointNewlinePos;
            lastPointNewlinePos = payloadData.lastIndexOf('\n', endPos - 1);
            if (lastPointNewlinePos == -1) {
                lastPoint = firstPoint;
                break;
            }

            String pointJson =
                    payloadData.substring(lastPointNewlinePos + 1, endPos);
            try {
                lastPoint = LogEntry.fromJson(pointJson);
            } catch (JSONException e) {
                // keep going...
            }
        }

        StringBuilder datapointsBuilder = new StringBuilder();
        datapointsBuilder.append("[");
        // Puts a comma before every newline except one in the final position and counts each such
        // comma in pointCount. For example, "a\nb\n" becomes "[a,\nb\n" with pointCount 1.
        for (int ind = 0; ind < payloadData.length(); ind++)  {
            if (payloadData.charAt(ind) == '\n' && ind != payloadData.length() -1) {
                datapointsBuilder.append(",");
                pointCount += 1;
            }
            datapointsBuilder.append(String.valueOf(payloadData.charAt(ind)));
        }
        String datapoints = datapointsBuilder.toString();
        // Dropping the final character and adding "]" turns "[a,\nb\n" into "[a,\nb]".
        datapoints = datapoints.substring(0, datapoints.length() - 1);
        datapoints = datapoints + "]";

        JSONObject uploadKey = logHeader.toUploadJson(this.sdkKey, level, firstPoint.timestamp, lastPoint.timestamp);
        JSONObject uploadValue = new JSONObject();
        uploadValue.put("type", "SdkLog");
        uploadValue.put("key", uploadKey);
        uploadValue.put("value", datapoints);

        // uploadFile reads startTimestamp right after this returns, so it must be set here on
        // every successful build.
        this.startTimestamp = firstPoint.timestamp;
        this.endTimestamp = lastPoint.timestamp;
        return uploadValue.toString();
    }


    /**
     * Returns the index of the next file that is neither already uploaded nor the file in progress
     * and that has a positive name timestamp, or the array length if there is none.
     */
    private static int findNextUploadableFile(File[] sdkLogFiles, int position) {
        while (position < sdkLogFiles.length) {
            File file = sdkLogFiles[position];
            // The prefix checks come before the parse because parseFileTimestamp deletes any name
            // it cannot read; without this order the "current.txt" and "uploaded_" files would be
            // deleted.
            if (!file.getName().startsWith("uploaded_")
                    && !file.getName().startsWith("current.txt")
                    && parseFileTimestamp(file) > 0) {
                break;
            }
            position++;
        }
        return position;
    }

}
