/*
 * Uploads the app's debug data as an AsyncTask. It sends three kinds of data in order:
 * shared-preference files that start with a fixed prefix, each entry of the log directory zipped
 * into its own archive, and prefixed databases. doInBackground stops at the first stage that fails
 * and keeps the outcome in the success field, because it returns null. onPreExecute and
 * onPostExecute bracket the work by starting the uploader service with 1 and then with 2.
 * onPostExecute also passes the outcome to the optional callback.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUploaderTask extends AsyncTask<Object, Object, Object> {
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private String encodedDriverId;
    private String sdkKey;
    private GallevoOperationCallback callback;
    private GallevoNotificationContainer notificationContainer;

    /**
     * Carries the outcome from doInBackground to onPostExecute. It starts true and is set false by
     * the early exit or by any failing stage.
     */
    private boolean success = true;

    public FileUploaderTask(
            Context context, String driverId, String sdkKey,
            GallevoNotificationContainer notificationContainer,
            GallevoOperationCallback callback) {

        // Holding the application context rather than the caller's means an Activity passed in is
        // not kept referenced while the uploads run.
        this.context = context.getApplicationContext();
        // The driver id goes into a URL path segment, so it is URL-encoded once here; the
        // single-argument encode uses the platform default charset.
        this.encodedDriverId = URLEncoder.encode(driverId);
        this.sdkKey = sdkKey;
        this.notificationContainer = notificationContainer;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {

        // With no connection, or when isDebugUploadDisabled returns true, no stage runs and the
        // callback receives the error result.
        if (!NetworkState.isConnected(context) ||
                ManifestConfig.isDebugUploadDisabled(context)) {
            success = false;
            return null;
        }

        // The && chaining skips later stages once one fails: if the preferences upload returns
        // false, neither the logs nor the databases are sent.
        success = uploadSharedPreferences(context, encodedDriverId, sdkKey);
        success = success && uploadLogAsZip(context, encodedDriverId, sdkKey);
        success = success && uploadCentralDatastore(context, encodedDriverId, sdkKey);

        return null;
    }

    @Override
    protected final void onPostExecute(Object in) {
        if (callback != null) {
            GallevoOperationResult result;
            if (success) {
                result = GallevoOperationResult.createSuccess();
            } else {
                // Every failure produces this same code and message, whichever stage or early exit
                // caused it.
                result = GallevoOperationResult.createError(GallevoErrorCode
                        .GALLEVO_DEBUG_UPLOAD_ERROR, "Cannot upload AcmeData on device as network " +
                        "connectivity is unavailable or is flaky. Acme " +
                        " requires network connectivity. Try again after connecting the device to" +
                        " a reliable network.");
            }

            callback.onCompletion(result);
        }

        // This runs even when callback is null, so the second service start follows the first one
        // made in onPreExecute.
        ServiceManager.startFileUploaderService(context, 2, notificationContainer);

    }

    @Override
    protected final void onPreExecute() {

        ServiceManager.startFileUploaderService(context, 1, notificationContainer);

    }

    private static boolean uploadSharedPreferences(
            Context context, String encodedDriverId, String sdkKey) {
        DebugLogger.debugTagged("FileUploaderTask", "uploadSharedPreferences",
                "Uploading sharedPreferences File");
        boolean flag = true;
        String path = context.getFilesDir().getParent();
        File prefdir = new File(path + "/shared_prefs");
        if (prefdir.isDirectory()) {
            File[] files = prefdir.listFiles();
            for (File file : files) {
                String fileName = file.getName();
                // Each matching file goes to a URL built from the encoded driver id and the file's
                // own name.
                if (fileName.startsWith("com.gallevo.sdk._prefs")) {
                    String url = String.format(Locale.US,
                            "https://sdk-api.vendor.example/v1/upload_file/%s/%s",
                            encodedDriverId, fileName);

                    // Once one upload fails, flag stays false and the short-circuit skips
                    // uploadFile for every later file, so at most one failed request is made.
                    if (flag && SdkHttpFunctions.uploadFile(context, file, url, sdkKey)) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
            }
        }
        return flag;
    }

    private static boolean uploadCentralDatastore(
            Context context, String encodedDriverId, String sdkKey) {
        DebugLogger.debugTagged("FileUploaderTask", "uploadCentralDatastore",
                "Uploading CentralDatastore File");
        boolean flag = true;
        // databaseList names all of this app's private databases; only those with the prefix are
        // sent, each read from getDatabasePath.
        String[] fileNameList = context.databaseList();
        for (String fileName : fileNameList) {
            if (fileName.startsWith("com.gallevo.sdk.db.")) {
                File file = context.getDatabasePath(fileName);
                String url = String.format(Locale.US,
                        "https://sdk-api.vendor.example/v1/upload_file/%s/%s", encodedDriverId,
                        fileName);

                if (flag && SdkHttpFunctions.uploadFile(context, file, url, sdkKey)) {
                    flag = true;
                } else {
                    flag = false;
                }
            }
        }
        return flag;
    }

    private static boolean uploadLogAsZip(
            Context context, String encodedDriverId, String sdkKey) {
        DebugLogger.debugTagged("FileUploaderTask", "uploadLogAsZip", "Uploading Logs File");
        LogFiles.prepare();
        boolean flag = true;
        File logDirectory = LogFileCache.getSdkFilesDir(context);
        // The listing is taken once, before any archive is written, so the .zip files created
        // beside the logs in this loop are never zipped themselves. A null listing counts as
        // nothing to upload and returns true.
        File[] listFile = logDirectory.listFiles();
        if (listFile == null) {
            return true;
        }
        for (File file : listFile) {
            String filePath = logDirectory.getPath();
            String fileName = file.getName();
            // For a log named a.log, the archive is a.log.zip in the same directory and is
            // uploaded under that name.
            String zipFileName = fileName + ".zip";
            String zipEntryName = fileName;
            File outputFile = new File(filePath, zipFileName);

            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                ZipOutputStream zos = new ZipOutputStream(fos);

                try {
                    // Closing the stream in finally finishes the archive before it is read for
                    // upload.
                    addFileToZip(filePath, zipEntryName, zos);
                    zos.flush();
                } finally {
                    zos.close();
                }

                String url = String.format(Locale.US,
                        "https://sdk-api.vendor.example/v1/upload_file/%s/%s", encodedDriverId,
                        zipFileName);
                File logZipFile = new File(logDirectory.getPath(), zipFileName);

                // After a failure, the loop still zips and deletes each remaining file but
                // attempts no further upload.
                if (flag && SdkHttpFunctions.uploadFile(context, logZipFile, url, sdkKey)) {
                    flag = true;
                } else {
                    flag = false;
                }
                // Runs whether or not the upload succeeded; after an exception earlier in this
                // iteration, the catch below deletes the archive instead.
                logZipFile.delete();
            } catch (Exception e) {
                DebugLogger.debugTagged("FileUploaderTask", "uploadLogAsZip",
                        "Error uploading log files: " +
                                e.getMessage());
                // An exception while zipping or uploading removes the partial archive and fails
                // the whole stage. The loop then moves on to the next file.
                outputFile.delete();
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Writes one file as a zip entry. A directory recurses into each child with its name appended
     * to path, so nested files land in the same archive; an empty directory adds nothing.
     */
    private static void addFileToZip(
            String path, String zipEntryName, ZipOutputStream zipOutputStream) throws IOException {
        File file = new File(path, zipEntryName) ;

        if (file.isDirectory()) {
            String[] children = file.list();
            for (String childFile : children) {
                addFileToZip(path + File.separator + zipEntryName, childFile, zipOutputStream);
            }
            return;
        }
        byte[] buffer = new byte[1024];
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            // The entry name is the full directory path plus the file name, for example
            // logdir/a.log, not a name relative to the log directory.
            zipOutputStream.putNextEntry(new ZipEntry(path + File.separator + file.getName()));
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((length = fileInputStream.read(buffer)) > 0) {
                zipOutputStream.write(buffer, 0, length);
            }
        } finally {
            fileInputStream.close();
        }
    }
}
