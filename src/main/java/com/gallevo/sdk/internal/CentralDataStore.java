package com.gallevo.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.utilities.GallevoContentProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's per-driver store: one SQLite database per driver, named com.gallevo.sdk.db.<driverId>,
 * with one table per record class (DataPointTypes.getDataClasses()) holding a column per
 * persistent field, plus the debugData and grids tables. Every range read is inclusive of both
 * ends and ordered by timestamp.
 */
public final class CentralDataStore extends SQLiteOpenHelper {
    private static final String LOG_TAG = "CentralDataStore";

    private static final String DATABASE_PREFIX = "com.gallevo.sdk.db.";
    private static final int DATABASE_VERSION = 1;
    private static final String TIMESTAMP_COLUMN = "timestamp";
    private static final String RANGE_SELECTION =
            TIMESTAMP_COLUMN + " >= ? AND " + TIMESTAMP_COLUMN + " <= ?";
    private static final String DATA_POINT_EXTRA_KEY = "DATA_POINT_EXTRA_KEY";

    private static CentralDataStore instance;
    private static Context storeContext;

    /**
     * Order of a range read, by timestamp.
     */
    public static final class SortOrder {
        public static final int ASCENDING = 0;
        public static final int DESCENDING = 1;
    }

    private final Context context;
    public final String driverId;
    public DebugDataStore debugDataStore;
    /**
     * Set while a reader other than the SDK itself (drive info, lame-duck upload) holds the store;
     * release() clears it.
     */
    public boolean inUse;

    private ClientSnapshot clientSnapshot;
    private boolean snapshotChanged;

    private CentralDataStore(Context context, String driverId) {
        super(context, DATABASE_PREFIX + driverId, null, DATABASE_VERSION);
        this.context = context;
        this.driverId = driverId;
        SQLiteDatabase database = getWritableDatabase();
        debugDataStore = new DebugDataStore(database);
        ArrayList<ClientSnapshot> snapshots =
                getRange(ClientSnapshot.class, 0L, Long.MAX_VALUE, 1, SortOrder.DESCENDING);
        clientSnapshot = snapshots.isEmpty() ? new ClientSnapshot() : snapshots.get(0);
    }

    /**
     * Opens the driver's store and makes it the current one. A current store of another driver is
     * closed unless a reader holds it.
     */
    public static synchronized CentralDataStore open(Context context, String driverId) {
        if (instance != null && instance.driverId.equals(driverId)) {
            return instance;
        }
        if (instance != null && !instance.inUse) {
            instance.close();
        }
        storeContext = context.getApplicationContext();
        instance = new CentralDataStore(storeContext, driverId);
        return instance;
    }

    @Nullable
    public static synchronized CentralDataStore getInstance() {
        return instance;
    }

    /**
     * The current store if it is the driver's, else the driver's database opened on its own when
     * its file exists, else null. Release a store got here with release().
     */
    @Nullable
    public static synchronized CentralDataStore forDriver(String driverId) {
        if (instance != null && instance.driverId.equals(driverId)) {
            return instance;
        }
        Context context = storeContext != null
                ? storeContext : GallevoContentProvider.getProviderContext();
        if (context == null || driverId == null
                || !getDatabaseFile(context, driverId).exists()) {
            return null;
        }
        return new CentralDataStore(context.getApplicationContext(), driverId);
    }

    /**
     * Forgets the current store; the caller has closed it.
     */
    public static synchronized void clear() {
        instance = null;
    }

    /**
     * The driver id in a database file name, or "" when the name is not a store database (SQLite's
     * -journal, -wal and -shm files are listed next to it).
     */
    public static String extractDriverId(String databaseName) {
        if (databaseName == null || !databaseName.startsWith(DATABASE_PREFIX)
                || databaseName.endsWith("-journal") || databaseName.endsWith("-wal")
                || databaseName.endsWith("-shm")) {
            return "";
        }
        return databaseName.substring(DATABASE_PREFIX.length());
    }

    public static File getDatabaseFile(Context context, String driverId) {
        return context.getDatabasePath(DATABASE_PREFIX + driverId);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        for (Class<? extends Record> klass : DataPointTypes.getDataClasses()) {
            createTable(database, klass);
        }
        DebugDataStore.create(database);
        GisGridDataStore.create(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        for (Class<? extends Record> klass : DataPointTypes.getDataClasses()) {
            DatabaseUtil.dropTable(database, tableName(klass));
            createTable(database, klass);
        }
        DebugDataStore.recreate(database);
        GisGridDataStore.recreate(database);
    }

    private static void createTable(SQLiteDatabase database, Class<? extends Record> klass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName(klass)).append(" (");
        Field[] fields = Record.sortedFields(klass);
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(fields[i].getName()).append(' ').append(columnType(fields[i].getType()));
        }
        sql.append(')');
        database.execSQL(sql.toString());
        database.execSQL("CREATE INDEX " + tableName(klass) + "_" + TIMESTAMP_COLUMN + " ON "
                + tableName(klass) + " (" + TIMESTAMP_COLUMN + ")");
    }

    private static String tableName(Class<?> klass) {
        return klass.getSimpleName();
    }

    private static String columnType(Class<?> type) {
        if (type == int.class || type == long.class || type == boolean.class) {
            return "INTEGER";
        } else if (type == double.class) {
            return "REAL";
        } else if (type == String.class || type.isEnum()) {
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        throw new IllegalArgumentException("No column type for " + type.getName());
    }

    /**
     * Records of the class with timestamp in [start, end], oldest first; limit -1 means all.
     */
    public <T extends Record> ArrayList<T> getRange(Class<T> klass, long start, long end,
                                                    int limit) {
        return getRange(klass, start, end, limit, SortOrder.ASCENDING);
    }

    /**
     * Records of the class with timestamp in [start, end] in the given order (SortOrder);
     * limit -1 means all.
     */
    public <T extends Record> ArrayList<T> getRange(Class<T> klass, long start, long end,
                                                    int limit, int order) {
        return query(klass, RANGE_SELECTION,
                new String[] {String.valueOf(start), String.valueOf(end)}, limit, order);
    }

    public ArrayList<Trip> getTrips(long start, long end, int limit) {
        return getRange(Trip.class, start, end, limit);
    }

    /**
     * Events in [start, end]; with prodOnly only those of production detectors.
     */
    public ArrayList<Event> getEvents(long start, long end, boolean prodOnly) {
        if (!prodOnly) {
            return getRange(Event.class, start, end, -1);
        }
        return query(Event.class, RANGE_SELECTION + " AND prod = ?",
                new String[] {String.valueOf(start), String.valueOf(end), "1"}, -1,
                SortOrder.ASCENDING);
    }

    public ArrayList<TripInsight> getTripInsights(long start, long end) {
        return getRange(TripInsight.class, start, end, -1);
    }

    public ArrayList<TripTrail> getTripTrailPoints(long start, long end) {
        return getRange(TripTrail.class, start, end, -1);
    }

    public ArrayList<GPS> getGpsPoints(long start, long end) {
        return getRange(GPS.class, start, end, -1);
    }

    public ArrayList<SpeedLimitQueryPoint> getSpeedLimitQueryPoints(long start, long end) {
        return getRange(SpeedLimitQueryPoint.class, start, end, -1);
    }

    private <T extends Record> ArrayList<T> query(Class<T> klass, String selection,
                                                  String[] selectionArgs, int limit, int order) {
        String direction = (order == SortOrder.DESCENDING) ? " DESC" : " ASC";
        Cursor cursor = getReadableDatabase().query(tableName(klass), null, selection,
                selectionArgs, null, null,
                TIMESTAMP_COLUMN + direction + ", rowid" + direction,
                limit < 0 ? null : String.valueOf(limit));
        ArrayList<T> records = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                records.add(Record.create(klass, readRow(cursor)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    private static Map<String, Object> readRow(Cursor cursor) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(cursor.getColumnName(i), cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(cursor.getColumnName(i), cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(cursor.getColumnName(i), cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(cursor.getColumnName(i), cursor.getBlob(i));
                    break;
                default:
                    values.put(cursor.getColumnName(i), null);
                    break;
            }
        }
        return values;
    }

    /**
     * Stores the record at once. Trip, TripInsight, SpeedLimitDataPoint and ClientSnapshot replace
     * the row with the same timestamp, so saving them again updates them. A saved ClientSnapshot
     * is stamped with the current time and becomes the current snapshot.
     */
    public synchronized void save(Record record) {
        Class<? extends Record> klass = record.getClass();
        if (record instanceof ClientSnapshot) {
            record.timestamp = Math.max(Clock.getTimestamp(), clientSnapshot.timestamp);
            clientSnapshot = (ClientSnapshot) record;
            snapshotChanged = false;
        }
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = toContentValues(record);
        if (klass == Trip.class || klass == TripInsight.class
                || klass == SpeedLimitDataPoint.class || klass == ClientSnapshot.class) {
            database.beginTransaction();
            try {
                database.delete(tableName(klass), TIMESTAMP_COLUMN + " = ?",
                        new String[] {String.valueOf(record.timestamp)});
                database.insertOrThrow(tableName(klass), null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            database.insertOrThrow(tableName(klass), null, values);
        }
        DataPointType type = DataPointTypes.typeOf(klass);
        if (klass != ClientSnapshot.class && type != null
                && clientSnapshot.updateMaxSavedTimestamp(type, record.timestamp)) {
            snapshotChanged = true;
        }
    }

    private static ContentValues toContentValues(Record record) {
        ContentValues values = new ContentValues();
        for (Field field : Record.sortedFields(record.getClass())) {
            String name = field.getName();
            Object value = Record.readField(field, record);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Enum) {
                values.put(name, ((Enum<?>) value).name());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value);
            } else if (value instanceof Double) {
                values.put(name, (Double) value);
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else if (value instanceof byte[]) {
                values.put(name, (byte[]) value);
            } else {
                throw new IllegalArgumentException("Cannot store " + name + " of "
                        + record.getClass().getName());
            }
        }
        return values;
    }

    /**
     * Writes what saves left pending: with updateSnapshot, the client snapshot when saved records
     * raised its newest-saved timestamps.
     */
    public synchronized void flush(boolean updateSnapshot) {
        if (updateSnapshot && snapshotChanged) {
            save(clientSnapshot);
        }
    }

    /**
     * Deletes the class's records with timestamp in [start, end], batchSize rows per statement.
     * Returns the number of rows deleted.
     */
    public int deleteRange(Class<? extends Record> klass, long start, long end, int batchSize) {
        if (end < start) {
            return 0;
        }
        String table = tableName(klass);
        String[] args = {String.valueOf(start), String.valueOf(end), String.valueOf(batchSize)};
        int total = 0;
        while (true) {
            int deleted = getWritableDatabase().delete(table, "rowid IN (SELECT rowid FROM " + table
                    + " WHERE " + RANGE_SELECTION + " LIMIT ?)", args);
            total += deleted;
            if (deleted < batchSize) {
                break;
            }
        }
        DebugLogger.debugTagged(LOG_TAG, "deleteRange", "Deleted %d %s", total, table);
        return total;
    }

    public synchronized ClientSnapshot getClientSnapshot() {
        return clientSnapshot;
    }

    /**
     * Sends the tap as a record broadcast under the action.
     */
    public void broadcastTap(PhoneScreenTap tap, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(DATA_POINT_EXTRA_KEY, tap);
        BroadcastSender.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Ends a reader's hold; a store that is no longer the current one is closed.
     */
    public void release() {
        inUse = false;
        if (this != getInstance()) {
            close();
        }
    }
}
