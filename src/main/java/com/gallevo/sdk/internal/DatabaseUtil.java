package com.gallevo.sdk.internal;

import android.database.sqlite.SQLiteDatabase;

/**
 * Helpers shared by the tables of the SDK database.
 */
public final class DatabaseUtil {
    public static void dropTable(SQLiteDatabase database, String tableName) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
}
