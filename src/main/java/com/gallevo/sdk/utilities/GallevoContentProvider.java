package com.gallevo.sdk.utilities;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by the system when the app's process starts, before any other component, so the SDK
 * has the application context wherever no caller hands one in. It serves no data.
 */
public final class GallevoContentProvider extends ContentProvider {
    @SuppressLint("StaticFieldLeak")
    private static volatile Context providerContext;

    @Override
    public boolean onCreate() {
        providerContext = getContext().getApplicationContext();
        return true;
    }

    /**
     * The application context; null before the provider is created.
     */
    public static Context getProviderContext() {
        return providerContext;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
