/*
 * Keeps debug entries, each a type plus a JSON key and a JSON value, in a SQLite table stamped
 * with the clock at insert time. An in-memory row count is loaded in the constructor and updated
 * by insert and deleteOlderThan. Once it reaches 400, trimIfNeeded deletes every row up to and
 * including the 200th-oldest timestamp. readAll returns the entries in ascending timestamp order,
 * and rows whose JSON does not parse are reported and skipped.
 */
package com.gallevo.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DebugDataStore {
  private static final String tableName = "debugData";

  private static final String typeField = "type";
  private static final String keyField = "key";
  private static final String valueField = "value";
  private static final String timestampField = "timestamp";

  /**
   * The column order here is type, timestamp, key, value, while selectSql lists them in a
   * different order. readEntries finds columns by name, so the order does not matter there.
   */
  private static final String createTableSql = String.format(Locale.US,
      "CREATE TABLE %s (%s TEXT, %s INTEGER, %s TEXT, %s TEXT)",
      tableName, typeField, timestampField, keyField, valueField);

  /**
   * Ascending order lets trimIfNeeded use index 199 as the 200th-oldest timestamp.
   */
  private static final String selectSql = String.format(Locale.US,
      "SELECT %s, %s, %s, %s FROM %s ORDER BY %s ASC",
      typeField, keyField, valueField, timestampField, tableName, timestampField);

  private static final int TRIM_START_ROWS = 400;
  private static final int TRIM_END_ROWS = 200;

  /**
   * Debug entry stored in the debug data table.
   */
  public static final class DebugEntry {
    /**
     * Entries made with the public constructor hold -1. insert ignores this field and stamps the
     * current clock time.
     */
    public long timestamp;
    public String type;
    public JSONObject key;
    public JSONObject value;

    public DebugEntry(String type, JSONObject key, JSONObject value) {
      this(type, key, value, -1L);
    }

    private DebugEntry(String type, JSONObject key, JSONObject value, long timestamp) {
      this.type = type;
      this.key = key;
      this.value = value;
      this.timestamp = timestamp;
    }
  }

  public final SQLiteDatabase database;

  /* package */  DebugDataStore(@NonNull SQLiteDatabase sqLiteDatabase) {
    database = sqLiteDatabase;
    String countSql = "SELECT COUNT(*) FROM " + tableName;
    // COUNT(*) always returns exactly one row, so moveToFirst is not checked.
    Cursor cursor = database.rawQuery(countSql, null);
    int rowCount = 0;
    if (cursor != null) {
      cursor.moveToFirst();
      rowCount = cursor.getInt(0);
      cursor.close();
    }
    count = rowCount;
    // An oversized table left from earlier runs is trimmed as soon as the store opens.
    trimIfNeeded();
  }

  static void create(@NonNull SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL(createTableSql);
  }

  static void recreate(@NonNull SQLiteDatabase sqLiteDatabase) {
    DatabaseUtil.dropTable(sqLiteDatabase, tableName);
    sqLiteDatabase.execSQL(createTableSql);
  }

  @VisibleForTesting
  int count;

  public void deleteOlderThan(long recordTimestamp) {
    // The comparison is inclusive, so every row sharing the boundary timestamp is deleted too.
    String whereClause = timestampField + " <= " + recordTimestamp;
    int rowsDeleted = database.delete(tableName, whereClause, null);
    count -= rowsDeleted;
  }

  public List<DebugEntry> readAll() {
    Cursor cursor = database.rawQuery(selectSql, null);
    return readEntries(cursor);
  }

  public void insert(DebugEntry debugEntry) {
    long timestamp = Clock.getTimestamp();
    ContentValues contentValues = new ContentValues();
    contentValues.put(typeField, debugEntry.type);
    contentValues.put(timestampField, timestamp);
    // key and value are converted with toString, so both must be non-null.
    contentValues.put(keyField, debugEntry.key.toString());
    contentValues.put(valueField, debugEntry.value.toString());
    database.insert(tableName, null, contentValues);
    count++;
    trimIfNeeded();
  }

  @NonNull
  public static List<DebugEntry> readEntries(Cursor cursor) {
    List<DebugEntry> items = new ArrayList<>(0);
    if (cursor != null) {
      try {
        items = new ArrayList<>(cursor.getCount());
        boolean success = cursor.moveToFirst();
        while (success) {
          DebugEntry debugEntry;
          String k = cursor.getString(cursor.getColumnIndex(keyField));
          String v = cursor.getString(cursor.getColumnIndex(valueField));
          String type = cursor.getString(cursor.getColumnIndex(typeField));
          long timestamp = cursor.getLong(cursor.getColumnIndex(timestampField));
          try {
            debugEntry = new DebugEntry(type, new JSONObject(k), new JSONObject(v), timestamp);
          } catch (JSONException ex) {
            DebugLogger.debugTagged("DebugDataStore",
                "getItemsFromCursor",
                "Unable to read entry from debug database: %s",
                ex.getMessage());
            ErrorReporter.reportError();
            success = cursor.moveToNext();
            continue;
          }
          items.add(debugEntry);
          success = cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }
    }
    return items;
  }

  /**
   * Example: at 400 rows with distinct timestamps, rows up to the 200th-oldest are deleted and 200
   * remain. Ties at that timestamp remove more.
   */
  private void trimIfNeeded() {
    if (count >= TRIM_START_ROWS) {
      List<DebugEntry> items = readAll();
      if (items.size() >= TRIM_END_ROWS) {
        deleteOlderThan(items.get(TRIM_END_ROWS - 1).timestamp);
      }
    }
  }
}
