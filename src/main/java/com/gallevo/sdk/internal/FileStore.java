package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small JSON files of the SDK (metric counters), kept in the SDK directory.
 */
public final class FileStore {

    /**
     * Creates the SDK directory and an empty file of the name, unless they exist.
     */
    public static void prepareFile(Context context, String name) {
        File directory = FilePaths.getSdkDir(context);
        if (!directory.exists() && !directory.mkdirs()) {
            DebugLogger.debugTagged("FileStore", "prepareFile",
                    "Unable to create " + directory.getPath());
            return;
        }
        File file = new File(directory, name);
        try {
            if (!file.exists() && !file.createNewFile()) {
                DebugLogger.debugTagged("FileStore", "prepareFile",
                        "Unable to create " + file.getPath());
            }
        } catch (IOException e) {
            DebugLogger.debugTagged("FileStore", "prepareFile",
                    "Unable to create " + file.getPath() + ": " + e.getMessage());
        }
    }

    /**
     * The file's JSON object, or null when the file is missing, empty or not a JSON object.
     */
    @Nullable
    public static JSONObject readJson(Context context, String name) {
        File file = new File(FilePaths.getSdkDir(context), name);
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        try {
            FileInputStream inputStream = new FileInputStream(file);
            try {
                return new JSONObject(FilePaths.readString(inputStream));
            } finally {
                inputStream.close();
            }
        } catch (IOException | JSONException e) {
            DebugLogger.debugTagged("FileStore", "readJson",
                    "Unable to read " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces the file's content, creating the SDK directory if needed.
     */
    public static void writeBytes(Context context, String name, byte[] data) throws IOException {
        File directory = FilePaths.getSdkDir(context);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory.getPath());
        }
        FilePaths.writeBytes(new File(directory, name), data);
    }
}
