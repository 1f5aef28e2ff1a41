/*
 * Persists GisGrid cells as a table row plus a private file, and serves them back to GisGrid.
 * saveGrid evicts grids fetched more than maxAgeMillis ago and those visited least recently, then
 * writes the file before upserting the row. findGrid needs both the row and a readable file, and
 * returns null otherwise. deleteGrids removes each matching file before deleting the matching
 * rows.
 */
package com.gallevo.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Grid metadata lives in the grids table keyed by (gridLat, gridLong). The grid bytes live in a
 * private file named from the same pair, e.g. cell (37, -122) uses gallevo_transit_37_-122.json.
 */
public final class GisGridDataStore {
  private static final String tableName = "grids";
  private static final String gridLatName = "gridLat";
  private static final String gridLongName = "gridLong";
  private static final String fetchTimestampName = "fetchTimestamp";
  private static final String lastVisitTimestampName = "lastVisitTimestamp";

  private static final String fileNamePrefix = "gallevo_transit_";

  @VisibleForTesting
  public static final long maxAgeMillis = TimeUnit.DAYS.toMillis(60);

  /**
   * The primary key on the cell pair lets CONFLICT_REPLACE in saveGrid overwrite an existing
   * cell's row.
   */
  private static final String createTableSql = String.format(Locale.US,
      "CREATE TABLE %s (%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, PRIMARY KEY (%s, %s))",
      tableName, gridLatName, gridLongName, fetchTimestampName, lastVisitTimestampName,
      gridLatName, gridLongName);

  private final Context context;

  /**
   * Placeholder bytes that GisGrid saves when a download fails.
   */
  public static final byte[] emptyBlob = "{}".getBytes();

  public final SQLiteDatabase database;
  
  /* package */  GisGridDataStore(@NonNull SQLiteDatabase sqLiteDatabase, Context context) {
    database = sqLiteDatabase;
    this.context = context;
  }

  static void create(@NonNull SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL(createTableSql);
  }

  static void recreate(@NonNull SQLiteDatabase sqLiteDatabase) {
    DatabaseUtil.dropTable(sqLiteDatabase, tableName);
    sqLiteDatabase.execSQL(createTableSql);
  }

  /**
   * The order matches the "gridLat = ? AND gridLong = ?" selections used here and in GisGrid.
   */
  public static String[] keyArgs(GisGrid grid) {
    return new String[] {
      String.valueOf(grid.gridLat),
      String.valueOf(grid.gridLong)
    };
  }

  @VisibleForTesting
  private static String fileName(GisGrid grid) {
    return fileNamePrefix + grid.gridLat +
        "_" + grid.gridLong + ".json";
  }

  /**
   * With a null context only rows are removed. Otherwise every file with the prefix is deleted,
   * including files that have no row.
   */
  static void clearAll(@NonNull SQLiteDatabase sqLiteDatabase, @Nullable Context context) {
    sqLiteDatabase.delete(tableName, null, null);
    if (context != null) {
      String[] filePaths = context.fileList();
      if (filePaths != null) {
        for (String filePath : filePaths) {
          if (filePath.startsWith(fileNamePrefix)) {
            context.deleteFile(filePath);
          }
        }
      }
    }
  }

  /**
   * The returned grid's lastVisitTimestamp is the load time, not the stored value. Any IOException
   * while opening or reading the file, including a missing file, yields null.
   */
  public final GisGrid findGrid(GisGrid grid) {
    GisGrid item = null;
    Cursor cursor = database.query(
            tableName,
            null,
            gridLatName + " = ? AND " + gridLongName + " = ?",
            keyArgs(grid),
        null,
        null,
        null);
    if (cursor != null) {
      try {
        if (cursor.getCount() != 0 && cursor.moveToNext()) {
          item = new GisGrid(
              cursor.getLong(cursor.getColumnIndex(gridLatName)),
              cursor.getLong(cursor.getColumnIndex(gridLongName)),
              cursor.getLong(cursor.getColumnIndex(fetchTimestampName)),
              null
          );
          FileInputStream fileInputStream = context.openFileInput(fileName(item));
          item.data = FilePaths.readBytes(fileInputStream);
        }
      } catch(IOException e) {
        if (cursor != null) {
          cursor.close();
        }
        return null;
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return item;
  }

  @VisibleForTesting
  private int deleteGrids(String whereClause, String... whereArgs) {
    int rowsDeleted = 0;
    Cursor cursor = database.query(
        tableName,
        new String[] {
          gridLatName,
          gridLongName
        },
        whereClause,
        whereArgs,
        null,
        null,
        null);
    if (cursor != null) {
      try {
        if (cursor.getCount() != 0) {
          while (cursor.moveToNext()) {
            GisGrid grid = new GisGrid(cursor.getLong(0), cursor.getLong(1), 0, null);
            context.deleteFile(fileName(grid));
          }
          rowsDeleted = database.delete(tableName, whereClause, whereArgs);
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return rowsDeleted;
  }

  public final boolean saveGrid(GisGrid grid) {
    // Evicts grids fetched more than 60 days ago before adding the new one.
    int rowsDeleted = deleteGrids(fetchTimestampName+ " < ?",
                                String.valueOf(Clock.getTimestamp() - maxAgeMillis));

    // An empty selection applies no filter. This fetches the six most recent last-visit times.
    Cursor cursor = database.query(
        tableName,
        new String[] {
          lastVisitTimestampName,
        },
        "",
        null,
        null,
        null,
        lastVisitTimestampName + " DESC",
        "6");
    if (cursor != null) {
      // Example: with seven rows visited at 700, 600 and so on down to 100, the sixth value is 200
      // and only the row at 100 is deleted. Six rows remain before this save adds or replaces one,
      // and ties at the boundary keep extra rows.
      if (cursor.getCount() == 6 && cursor.moveToLast()) {
        rowsDeleted += deleteGrids(lastVisitTimestampName + " < ?",
                                    String.valueOf(cursor.getLong(0)));
      }
      cursor.close();
    }

    DebugLogger.debugTagged("GisGridDataStore", "insert", "Removed %d GisGrid points", rowsDeleted);
    DebugLogger.debugTagged("GisGridDataStore",
        "insert",
        "Saving GisGrid point: (%d, %d) lastVisitTimestamp:%d",
        grid.gridLat, grid.gridLong, grid.lastVisitTimestamp);

    String filePath = fileName(grid);
    try {
      // If the file cannot be written, false is returned before the row is touched.
      FileOutputStream fileOutputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE);
      try {
        // grid.data must be non-null here.
        fileOutputStream.write(grid.data);
        fileOutputStream.flush();
      } finally {
        try {
          fileOutputStream.close();
        } catch (IOException ignored) {
        }
      }
    } catch (IOException e) {
      return false;
    }
    ContentValues cv = new ContentValues();

    cv.put(gridLatName, grid.gridLat);
    cv.put(gridLongName, grid.gridLong);
    cv.put(fetchTimestampName, grid.fetchTimestamp);
    cv.put(lastVisitTimestampName, grid.lastVisitTimestamp);

    // Replaces an existing row for the same cell, resetting both of its timestamps.
    database.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    return true;
  }
}
