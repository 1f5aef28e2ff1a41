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
     * Creates the SDK directory the named file is kept in, unless it exists. The file itself is
     * left to the caller: a metric generator that finds it missing starts afresh and writes it.
     */
    public static void prepareFile(Context context, String name) {
        File directory = FilePaths.getSdkDir(context);
        if (!directory.exists() && !directory.mkdirs()) {
            DebugLogger.debugTagged("FileStore", "prepareFile",
                    "Unable to create " + directory.getPath());
        }
    }

    /**
     * The file's JSON object, or null when the file is missing or not a JSON object.
     */
    @Nullable
    public static JSONObject readJson(Context context, String name) {
        File file = new File(FilePaths.getSdkDir(context), name);
        if (!file.exists()) {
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
