/*
 * Robolectric tests that drive the SDK data layer through its public entry points and check the
 * results. The tests save records into per-driver CentralDataStore databases and read them back by
 * inclusive range, page through them with GpsIterator, and send them through a parcelled Intent.
 * They also run CleanUpTask against mixed retention cases, round-trip the config and SDK key
 * codecs, and write log entries until files are archived. Each test starts from
 * SdkTesting.newProcess(). The static counter used by filled/value is shared by every call and
 * never reset. waitForNextMillisecond separates steps whose outputs are keyed by the current
 * millisecond.
 */
package com.gallevo.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.Base64;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** The SDK's data layer: the per-driver store, its paging, retention cleanup, config codecs, log files. */
@RunWith(RobolectricTestRunner.class)
public class SdkDataTest {

    /**
     * Millisecond units used to place test data relative to Clock.getTimestamp().
     */
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state SdkTesting.newProcess sets up
        // rather than from the previous test's store or preferences.
        SdkTesting.newProcess();
    }

    @Test
    public void storeReadsInclusiveRangesReplacesTripsDeletesAndKeepsDriversApart() {
        Context context = SdkTesting.app();
        CentralDataStore store = CentralDataStore.open(context, "store-a");
        // Saved out of order, so the sorted results below come from the store's ordering, not from
        // insertion order.
        for (long t : new long[] {400, 100, 300, 200}) {
            store.save(SdkTesting.gps(t, 12.5, 0, 10));
        }
        // Both bounds are inclusive: the range 200..300 returns the fixes at 200 and at 300.
        assertEquals(Arrays.asList(200L, 300L), times(store.getGpsPoints(200, 300)));
        // With a limit of 2 and DESCENDING order, the newest two come back: 400, then 300.
        assertEquals(Arrays.asList(400L, 300L),
                times(store.getRange(GPS.class, 0, 1000, 2, CentralDataStore.SortOrder.DESCENDING)));
        // The four-argument form returns ascending order, so a limit of 1 yields the oldest fix,
        // 100.
        assertEquals(Arrays.asList(100L), times(store.getRange(GPS.class, 0, 1000, 1)));
        assertEquals(12.5, store.getGpsPoints(100, 100).get(0).latitude, 0);

        // Saving the same Trip object a second time replaces its row instead of adding one: the
        // read below finds one trip carrying the second save's state and distance.
        Trip trip = trip(500, 900, true, null);
        store.save(trip);
        trip.state = Trip.State.ANALYZED;
        trip.distance = 1234.5;
        store.save(trip);
        // A limit of -1 returns every match; the other tests use it the same way.
        List<Trip> trips = store.getTrips(0, 1000, -1);
        assertEquals(1, trips.size());
        assertEquals(Trip.State.ANALYZED, trips.get(0).state);
        assertEquals(1234.5, trips.get(0).distance, 0);

        // Deletes both fixes in the inclusive range 100..200 and returns their count, 2, leaving
        // 300 and 400.
        assertEquals(2, store.deleteRange(GPS.class, 100, 200, 1));
        assertEquals(Arrays.asList(300L, 400L), times(store.getGpsPoints(0, 1000)));

        // The snapshot (watermarks, newest saved timestamps) outlives the store, as uploads need.
        ClientSnapshot snapshot = store.getClientSnapshot();
        snapshot.setUploadWatermark(DataPointType.GPS, 300);
        store.save(snapshot);
        // Flushed before another driver's store is opened, so the watermark is on disk when
        // store-a is reopened below.
        store.flush(true);

        // Opening a second driver makes it the current instance, and its database starts without
        // store-a's fixes.
        CentralDataStore other = CentralDataStore.open(context, "store-b");
        assertSame(other, CentralDataStore.getInstance());
        assertTrue(other.getGpsPoints(0, 1000).isEmpty());
        // forDriver gives null for a driver without a database and reopens an existing one with
        // its data and snapshot.
        assertNull(CentralDataStore.forDriver("nobody"));
        CentralDataStore reopened = CentralDataStore.forDriver("store-a");
        assertEquals(Arrays.asList(300L, 400L), times(reopened.getGpsPoints(0, 1000)));
        assertEquals(300, reopened.getClientSnapshot().getUploadWatermark(DataPointType.GPS));
        // The newest saved GPS timestamp is still 400, the largest ever saved.
        assertEquals(400, reopened.getClientSnapshot().getMaxSavedTimestamp(DataPointType.GPS));
        reopened.release();

        File file = CentralDataStore.getDatabaseFile(context, "store-a");
        assertTrue(file.exists());
        // Only the database file name itself maps back to its driver id; its journal file and an
        // unrelated .db name give an empty string.
        assertEquals("store-a", CentralDataStore.extractDriverId(file.getName()));
        assertEquals("", CentralDataStore.extractDriverId(file.getName() + "-journal"));
        assertEquals("", CentralDataStore.extractDriverId("webview.db"));
    }

    @Test
    public void recordsSurviveAParcelledBroadcast() {
        // Enum, numeric and string fields are set, so the parcel round trip covers more than the
        // timestamps.
        Trip trip = trip(1_000, 2_000, true, Trip.State.ANALYZED);
        trip.trackingId = "tracking";
        trip.tripStartReason = TripSource.GoogleActivity;
        trip.tripTypeV2 = TripType.Passenger;
        trip.insurancePeriod = Period.Period2;
        trip.distance = 4321.5;
        trip.numLeftTurns = 7;
        trip.nonIdleTimeMillis = 99_000L;

        // Writes the drive-end Intent into a Parcel and rebuilds it from position 0, the way it
        // would be read on the receiving side of a broadcast.
        Parcel parcel = Parcel.obtain();
        DriveIntents.createDriveEndIntent(trip, "driver").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The Trip travels under the "data" extra. Comparing upload maps checks the fields
        // together, and the unset sessionId stays null.
        Trip back = received.getParcelableExtra("data");
        assertEquals(trip.asMapForUpload(), back.asMapForUpload());
        assertNull(back.sessionId);
        assertEquals(TripSource.GoogleActivity, back.tripStartReason);
    }

    @Test
    public void iteratorPagesThroughEveryAccurateFixUpToTheEnd() {
        CentralDataStore store = CentralDataStore.open(SdkTesting.app(), "iterator");
        // The 2004 saves run in one transaction; setTransactionSuccessful must precede
        // endTransaction for them to be committed.
        store.getWritableDatabase().beginTransaction();
        for (long t = 1; t <= 2002; t++) {
            // The last argument is 100 at 500, 1000, 1500 and 2000 and 10 everywhere else. The
            // iterator's output below lacks 500, so it skips those four fixes.
            store.save(SdkTesting.gps(t, 12.5, 0, t % 500 == 0 ? 100 : 10));
        }
        // Two more fixes at 1999: the first page ends between its three.
        store.save(SdkTesting.gps(1999, 12.5, 0, 10));
        store.save(SdkTesting.gps(1999, 12.5, 0, 10));
        store.getWritableDatabase().setTransactionSuccessful();
        store.getWritableDatabase().endTransaction();

        // The last fix in range sits at the end timestamp itself.
        GpsIterator<GPS> iterator = new GpsIterator<GPS>(store, 1, 2001, GPS.class);
        List<Long> read = new ArrayList<Long>();
        while (iterator.hasNext()) {
            read.add(iterator.nextItem().timestamp);
        }
        // Timestamps 1..2001 give 2001 fixes. The four at multiples of 500 are dropped, and the
        // two extra fixes at 1999 are added: 1999 in all. The fix at 2002 lies past the end bound.
        assertEquals(2001 - 4 + 2, read.size());
        assertEquals(1L, (long) read.get(0));
        assertEquals(2001L, (long) read.get(read.size() - 1));
        assertFalse(read.contains(500L));
        // lastItem holds the last fix the iterator returned, here the one at the end bound.
        assertEquals(2001L, iterator.lastItem.timestamp);
    }

    @Test
    public void cleanupKeepsWhatIsStillNeededAndDeletesExpiredData() throws Exception {
        Context context = SdkTesting.app();
        DataTypeCleanupConfig.DataTypeCleanupConfigBuilder activities =
                new DataTypeCleanupConfig.DataTypeCleanupConfigBuilder();
        // Activities outside trips are kept 20 days; those inside a trip are kept 1000 hours,
        // about 41.7 days.
        activities.dataType = DataPointType.RecognizedActivity;
        activities.maxNonTripRetentionDays = 20;
        activities.maxTripDataRetentionHours = 1000;
        RetentionConfig.Builder retention = new RetentionConfig.Builder();
        retention.dataTypeCleanupConfigs = Collections.singletonList(activities.build());
        DetectionSettings.Builder settings = SdkTesting.settings();
        settings.retentionConfig = retention.build();
        SdkTesting.storeConfig(settings.build());
        // Cleanup runs for the driver stored in AuthState, which matches the store opened next.
        AuthState.getInstance(context).setDriverId("cleanup");
        CentralDataStore store = CentralDataStore.open(context, "cleanup");

        long now = Clock.getTimestamp();
        Trip a = trip(now - 40 * DAY, now - 40 * DAY + HOUR, true, Trip.State.ANALYZED);
        Trip invalid = trip(now - 35 * DAY, now - 35 * DAY + HOUR, false, null);
        Trip b = trip(now - 10 * DAY, now - 10 * DAY + HOUR, true, Trip.State.ANALYZED);
        Trip c = trip(now - 5 * DAY, now - 5 * DAY + HOUR, true, null);
        Trip e = trip(now - 2 * DAY, now - 2 * DAY + HOUR, true, Trip.State.ANALYZED);
        for (Trip trip : new Trip[] {a, invalid, b, c, e}) {
            store.save(trip);
        }
        // With the GPS watermark at now - 3 days, every fix except the one at now - 1 day counts
        // as uploaded. The two fixes at c.timestamp and 10 minutes later fall inside trip c.
        long[] gpsTimes = {now - 20 * DAY, now - 6 * DAY, c.timestamp, c.timestamp + 10 * MINUTE, now - DAY};
        for (long t : gpsTimes) {
            store.save(SdkTesting.gps(t, 12.5, 0, 10));
        }
        // Activities at 38 days (outside any trip, past 20 days), inside trip a at 40 days (within
        // 1000 hours), and at 15 days (within 20 days).
        long[] activityTimes = {now - 38 * DAY, a.timestamp + 10 * MINUTE, now - 15 * DAY};
        for (long t : activityTimes) {
            RecognizedActivity activity = new RecognizedActivity();
            activity.timestamp = t;
            store.save(activity);
        }
        long[] driverTimes = {now - 50 * DAY, now - 45 * DAY};
        for (long t : driverTimes) {
            Driver driver = new Driver();
            driver.timestamp = t;
            driver.userId = "user";
            store.save(driver);
        }
        ClientSnapshot snapshot = store.getClientSnapshot();
        snapshot.setUploadWatermark(DataPointType.GPS, now - 3 * DAY);
        // The older driver record is below the Driver watermark; the newer one is at it.
        snapshot.setUploadWatermark(DataPointType.Driver, driverTimes[1]);
        store.save(snapshot);
        // Each save stamps the snapshot with a new timestamp. Waiting one millisecond makes the
        // second save later than the first, so two snapshot rows exist.
        long firstSnapshot = snapshot.timestamp;
        waitForNextMillisecond(firstSnapshot);
        store.save(snapshot);
        long currentSnapshot = snapshot.timestamp;

        // Log files are named by timestamp, except current.txt. Two are 8 days old (one with a
        // driver, one without) and one is 1 day old.
        File logDir = new File(LogFileCache.getDriverDir(context, "cleanup"), "log/VERBOSE");
        File noDriverDir = new File(LogFileCache.getDriverDir(context, null), "log/INFO");
        File[] logs = {new File(logDir, "current.txt"), new File(logDir, (now - 8 * DAY) + ".txt"),
                new File(logDir, (now - DAY) + ".txt"), new File(noDriverDir, (now - 8 * DAY) + ".txt")};
        for (File log : logs) {
            log.getParentFile().mkdirs();
            assertTrue(log.createNewFile());
        }

        // runCleanUp returns 0 for this run, and again for the second run below.
        assertEquals(0, new CleanUpTask(context, store).runCleanUp());

        // Trips: only those older than the retention went; the not yet analyzed one stays.
        assertEquals(Arrays.asList(b.timestamp, c.timestamp, e.timestamp), times(store.getTrips(0, now, -1)));
        // Uploaded fixes went, except those of the trip not yet analyzed; the others are kept.
        assertEquals(Arrays.asList(c.timestamp, c.timestamp + 10 * MINUTE, now - DAY),
                times(store.getGpsPoints(0, now)));
        // Their own retention: the expired gap went, data of a trip inside its window and the
        // recent gap stayed.
        assertEquals(Arrays.asList(activityTimes[1], activityTimes[2]),
                times(store.getRange(RecognizedActivity.class, 0, now, -1)));
        // The uploaded older driver went, the newest stays however old.
        assertEquals(Arrays.asList(driverTimes[1]), times(store.getRange(Driver.class, 0, now, -1)));
        // The current file and the file from a day ago remain; both 8-day-old files are deleted,
        // in the driver's directory and in the driverless one.
        assertEquals(Arrays.asList(true, false, true, false),
                Arrays.asList(logs[0].exists(), logs[1].exists(), logs[2].exists(), logs[3].exists()));
        // Snapshots are not trimmed while a trip waits for analysis.
        assertEquals(2, store.getRange(ClientSnapshot.class, 0, Long.MAX_VALUE, -1).size());

        // Once trip c is analyzed, its uploaded fixes can go, and the older snapshot is trimmed.
        // getClientSnapshot then returns the newer one.
        c.state = Trip.State.ANALYZED;
        store.save(c);
        assertEquals(0, new CleanUpTask(context, store).runCleanUp());
        assertEquals(Arrays.asList(now - DAY), times(store.getGpsPoints(0, now)));
        assertEquals(Arrays.asList(currentSnapshot),
                times(store.getRange(ClientSnapshot.class, 0, Long.MAX_VALUE, -1)));
        assertEquals(currentSnapshot, store.getClientSnapshot().timestamp);
    }

    @Test
    public void configAndKeyCodecsRoundTripAndVerboseNeedsLevelTwo() throws Exception {
        // Every field is set through reflection, so the round trips cover all of
        // DetectionSettings.
        DetectionSettings settings = filled(DetectionSettings.class);
        assertEquals(settings, SdkConfigCodec.fromBinary(SdkConfigCodec.toBinary(settings)));
        // Writes the settings with thrifty's JsonProtocol into an in-memory buffer and passes the
        // UTF-8 text to the JSON decoder.
        BufferTransport json = new BufferTransport();
        DetectionSettings.ADAPTER.write(new JsonProtocol(json), settings);
        assertEquals(settings, SdkConfigCodec.fromJson(json.b.readUtf8()));

        String sdkKey = SdkTesting.sdkKey("app-7", SdkTesting.QUEUE);
        UploaderConfig key = SdkKeyCodec.decodeSdkKey(sdkKey);
        assertEquals("app-7", key.applicationId);
        assertEquals(SdkTesting.QUEUE, key.queueUrl);
        assertEquals("test-secret", key.secretKey);
        // Input that is not valid base64 decodes to null, and so does a valid key cut to half its
        // bytes.
        assertNull(SdkKeyCodec.decodeSdkKey("%%not base64%%"));
        byte[] keyBytes = Base64.decode(sdkKey, Base64.DEFAULT);
        assertNull(SdkKeyCodec.decodeSdkKey(
                Base64.encodeToString(Arrays.copyOf(keyBytes, keyBytes.length / 2), Base64.NO_WRAP)));

        AuthState prefs = AuthState.getInstance(SdkTesting.app());
        // The settings from SdkTesting.settings enable verbose logging. Level 1, no level, and
        // onAuthenticationResponse(null) each turn it off.
        DetectionSettings.Builder verbose = SdkTesting.settings();
        SdkTesting.storeConfig(verbose.build());
        assertTrue(SdkConfigCodec.isVerboseEnabled(prefs));
        verbose.verboseLevel = 1;
        SdkTesting.storeConfig(verbose.build());
        assertFalse(SdkConfigCodec.isVerboseEnabled(prefs));
        verbose.verboseLevel = null;
        SdkTesting.storeConfig(verbose.build());
        assertFalse(SdkConfigCodec.isVerboseEnabled(prefs));
        prefs.onAuthenticationResponse(null);
        assertFalse(SdkConfigCodec.isVerboseEnabled(prefs));
    }

    @Test
    public void logFilesStartWithTheHeaderAndAreArchivedWhenOutdatedOrFull() throws Exception {
        Context context = SdkTesting.app();
        AuthState prefs = AuthState.getInstance(context);
        prefs.setDriverId("logs");
        prefs.setSdkSetupInternally(false);
        LogFileType type = LogFileType.VERBOSE;
        File dir = LogFileCache.getLogTypeDir(context, "logs", type);
        File current = new File(dir, "current.txt");

        // The first line of current.txt is the header JSON, carrying the driver id; the entry
        // lines follow.
        write(type, 0, 3);
        List<String> lines = readLines(current);
        assertEquals(new LogHeader(context), LogHeader.fromJson(lines.get(0)));
        assertEquals("logs", new org.json.JSONObject(lines.get(0)).getString("driver_id"));
        assertEquals(Arrays.asList("entry 0", "entry 1", "entry 2"), messages(lines));

        // Setup fills the application and user ids: the file under the old header is archived.
        SdkTesting.storeConfig(SdkTesting.settings().build());
        // Setting a configuration and flipping the setup flag changes the header, so the next
        // write archives the old file first.
        prefs.setConfiguration(SdkTesting.configuration("user-1"));
        prefs.setSdkSetupInternally(true);
        // Archives are named by millisecond, so waiting keeps the next archive's name distinct.
        waitForNextMillisecond(Clock.getTimestamp());
        write(type, 3, 1);
        File[] archives = archives(dir);
        assertEquals(1, archives.length);
        assertEquals(Arrays.asList("entry 0", "entry 1", "entry 2"), messages(readLines(archives[0])));
        LogHeader header = LogHeader.fromJson(readLines(current).get(0));
        assertEquals(new LogHeader(context), header);
        assertEquals("user-1", header.toUploadJson("me", 1, 0, 0).getString("user_id"));

        // A file is full at 256000 bytes: the rest goes into a new file under the same header.
        waitForNextMillisecond(Clock.getTimestamp());
        // 1500 entries each padded with 100 characters exceed the 256000-byte limit. The full file
        // is archived, and the rest goes into a new current file under the same header.
        write(type, 4, 1500);
        archives = archives(dir);
        assertEquals(2, archives.length);
        List<String> full = readLines(archives[1]);
        assertTrue(full.size() < 1500);
        assertEquals(header, LogHeader.fromJson(full.get(0)));
        assertEquals(header, LogHeader.fromJson(readLines(current).get(0)));
        assertTrue(archives[1].length() < 256000);
        List<String> written = new ArrayList<String>(messages(full));
        written.addAll(messages(readLines(current)));
        // Entry 3 was written under the new header, followed by entries 4..1503, which makes 1501
        // messages in order across the archive and the current file.
        assertEquals(1501, written.size());
        for (int i = 0; i < written.size(); i++) {
            assertEquals("entry " + (i + 3), written.get(i));
        }

        // Before an upload, a file holding entries is closed; the next write starts a new one.
        waitForNextMillisecond(Clock.getTimestamp());
        // Closes current.txt, which still holds entries, into a third archive.
        LogFileCache.repairLogFile(context, "logs", type);
        assertFalse(current.exists());
        assertEquals(3, archives(dir).length);
    }

    // --- helpers ---

    private static Trip trip(long start, long end, boolean valid, Trip.State state) {
        // Builds a trip spanning start..end; a null state is stored as given.
        Trip trip = new Trip();
        trip.timestamp = start;
        trip.timestampEnd = end;
        trip.isValid = valid;
        trip.state = state;
        return trip;
    }

    /**
     * Keeps list order, so assertions check both which records came back and their order.
     */
    private static List<Long> times(List<? extends Record> records) {
        List<Long> times = new ArrayList<Long>();
        for (Record record : records) {
            times.add(record.timestamp);
        }
        return times;
    }

    /** Archives are named after the millisecond they were made in. */
    private static void waitForNextMillisecond(long timestamp) {
        // Spins until the clock passes the given timestamp; yielding lets other threads run
        // meanwhile.
        while (Clock.getTimestamp() <= timestamp) {
            Thread.yield();
        }
    }

    /**
     * Pads a message only when more than 100 entries are written, so the 1500-entry batch
     * overflows the file while small batches stay short.
     */
    private static void write(LogFileType type, int first, int count) {
        // A char array of 100 '\0' characters with each one replaced by 'x' gives the
        // 100-character padding.
        String padding = new String(new char[100]).replace('\0', 'x');
        // Entries are queued under the pendingEntries lock, then written by writeLogs.
        synchronized (type.pendingEntries) {
            for (int i = first; i < first + count; i++) {
                LogEntry entry = new LogEntry("entry " + i + (count > 100 ? " " + padding : ""), "SdkDataTest", "write");
                type.pendingEntries.add(entry);
            }
        }
        new LogFileCache().writeLogs(type);
    }

    private static File[] archives(File dir) {
        // Every file except current.txt, sorted by name. Names are millisecond timestamps of equal
        // length, so name order is age order.
        File[] files = dir.listFiles((d, name) -> !name.equals("current.txt"));
        Arrays.sort(files);
        return files;
    }

    private static List<String> readLines(File file) throws IOException {
        byte[] bytes = FilePaths.readBytes(new FileInputStream(file));
        // Only current.txt is plain text; archives are gzip-compressed and are decompressed before
        // splitting on newlines.
        if (!file.getName().equals("current.txt")) {
            bytes = FilePaths.readBytes(new GZIPInputStream(new java.io.ByteArrayInputStream(bytes)));
        }
        return Arrays.asList(new String(bytes, "UTF-8").split("\n"));
    }

    /** Messages of this test's entries after the header line, padding cut off. */
    private static List<String> messages(List<String> lines) throws Exception {
        List<String> messages = new ArrayList<String>();
        // Skips the header line and keeps only this test's entries, cutting a message such as
        // "entry 7 xxx..." down to its first two words, "entry 7".
        for (String line : lines.subList(1, lines.size())) {
            String message = new org.json.JSONObject(line).getString("message");
            if (message.startsWith("entry ")) {
                messages.add(message.split(" ")[0] + " " + message.split(" ")[1]);
            }
        }
        return messages;
    }

    /**
     * Incremented once per generated value across all filled and value calls, so no two fields
     * share a number.
     */
    private static int counter;

    /** A thrift struct with every field set, each to a value of its own. */
    private static <S> S filled(Class<S> struct) throws Exception {
        // Finds the nested class implementing StructBuilder, builds it through its no-argument
        // constructor, sets every instance field, and casts the built struct.
        for (Class<?> builderClass : struct.getDeclaredClasses()) {
            if (StructBuilder.class.isAssignableFrom(builderClass)) {
                Constructor<?> constructor = builderClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object builder = constructor.newInstance();
                for (Field field : builderClass.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(builder, value(field.getGenericType()));
                    }
                }
                return struct.cast(((StructBuilder<?>) builder).build());
            }
        }
        throw new AssertionError("no builder in " + struct);
    }

    private static Object value(Type type) throws Exception {
        // n is taken before any recursion, so a list's elements and a map's value get later
        // numbers than the container.
        int n = ++counter;
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (((ParameterizedType) type).getRawType() == List.class) {
                // A list gets two elements and a map one entry with key "key" + n. A struct field
                // is filled recursively.
                return Arrays.asList(value(arguments[0]), value(arguments[0]));
            }
            return Collections.singletonMap("key" + n, value(arguments[1]));
        }
        Class<?> c = (Class<?>) type;
        if (c == String.class) {
            return "text" + n;
        } else if (c == Integer.class) {
            return n;
        } else if (c == Short.class) {
            return (short) n;
        } else if (c == Long.class) {
            // For n = 7: "text7", 7, (short) 7, 1000000000007, 7.25, false, or the enum constant
            // at index 7 modulo the constant count.
            return 1_000_000_000_000L + n;
        } else if (c == Double.class) {
            return n + 0.25;
        } else if (c == Boolean.class) {
            return n % 2 == 0;
        } else if (c.isEnum()) {
            Object[] constants = c.getEnumConstants();
            return constants[n % constants.length];
        } else if (Struct.class.isAssignableFrom(c)) {
            return filled(c);
        }
        throw new AssertionError("no value for " + type);
    }
}
