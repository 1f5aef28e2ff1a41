/*
 * Robolectric tests for the SDK's scheduled jobs (upload, cleanup, kill-switch poll, reset
 * connections, lame duck) and for the rules that decide what gets uploaded and when. Before every
 * test a new process is set up, and after it the test waits for Gallevo.teardown. The setUp helper
 * stamps every job as just run, so no job is due until a test starts one with runJob or moves the
 * main looper on. Results are read back from the backend's files: SQS lines are decoded as Base64
 * Thrift DataRecords whose gzipped BSON payloads bson parses, and debug data is parsed as JSON
 * lines.
 */
package com.gallevo.sdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.QueuedWork;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.debug.GallevoDebug;
import com.google.android.gms.location.FakeGms;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/** The SDK's scheduled jobs and uploads, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from whatever SdkTesting.newProcess sets up
        // rather than from the previous test's state.
        SdkTesting.newProcess();
    }

    @After
    public void tearDown() {
        // Blocks until teardown reports through its callback, so the SDK is down before the next
        // test's setUp runs.
        SdkTesting.await(cb -> Gallevo.teardown(SdkTesting.app(), cb));
    }

    @Test
    public void dueUploadJobSendsStoredDriveToQueueAndAdvancesWatermarks() throws Exception {
        String user = user("upload");
        DetectionSettings.Builder settings = SdkTesting.settings();
        // Both GPS and TripSummary are configured with onlyOnDebugUpload false, so the normal
        // upload job sends them without a debug report.
        settings.deviceSettings = deviceSettings(Arrays.asList(uploadConfig(DataPointType.GPS, false),
                uploadConfig(DataPointType.TripSummary, false)), null);
        CentralDataStore store = setUp(user, settings).getDataStore();
        // Starting a minute back keeps all three fixes and the trip in the past when the job
        // computes how far to upload.
        long start = Clock.getTimestamp() - 60_000;
        for (int i = 0; i < 3; i++) {
            // The fixes are one second apart: timestamps start, start+1000 and start+2000, with
            // latitudes 47.000, 47.001 and 47.002.
            store.save(SdkTesting.gps(start + i * 1000L, 47.0 + i * 0.001, 12, 5));
        }
        Trip trip = new Trip();
        trip.timestamp = start;
        trip.timestampEnd = start + 2000;
        trip.state = Trip.State.ANALYZED;
        trip.isValid = true;
        trip.distance = 220;
        store.save(trip);
        // The job reads the store, so what was saved is flushed first.
        store.flush(true);
        // The previous stamp is kept so the pump below can tell that the job has finished, because
        // the job writes a new one.
        long lastUpload = prefs().getLastUploadJobTimestamp();

        // An interval later the UPLOAD job falls due: the dispatcher starts GallevoJobService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4000));
        SdkTesting.pump(() -> prefs().getLastUploadJobTimestamp() != lastUpload);

        // The GPS watermark reaches the newest fix (start+2000). The TripSummary watermark is the
        // trip's start timestamp, not its end.
        assertEquals(start + 2000, store.getClientSnapshot().getUploadWatermark(DataPointType.GPS));
        assertEquals(start, store.getClientSnapshot().getUploadWatermark(DataPointType.TripSummary));
        List<DataRecord> sent = sqsRecords(user);
        // One record per data type, GPS first, each holding all of that type's points.
        assertEquals(2, sent.size());
        for (DataRecord record : sent) {
            assertEquals(prefs().getDriverId(), record.driverId);
            assertEquals("test-app", record.applicationId);
        }
        assertEquals(DataPointType.GPS, sent.get(0).dataType);
        assertEquals(3, ((List<?>) document(sent.get(0)).get("data_points")).size());
        assertEquals(DataPointType.TripSummary, sent.get(1).dataType);
        List<?> summaries = (List<?>) document(sent.get(1)).get("data_points");
        assertEquals(1, summaries.size());
        // The distance arrives as a BSON double (type 0x01 in bson), hence 220.0 rather than the
        // int 220.
        assertEquals(220.0, ((Map<?, ?>) ((Map<?, ?>) summaries.get(0)).get("trip")).get("distance"));
    }

    @Test
    public void cleanupJobDeletesDataOlderThanRetention() throws Exception {
        DetectionSettings.Builder settings = SdkTesting.settings();
        RetentionConfig.Builder retention = new RetentionConfig.Builder();
        // A one-day retention means the fix two days old is past it and the one an hour old is
        // not.
        retention.maxNonTripRetentionDays = 1;
        settings.retentionConfig = retention.build();
        GallevoCore core = setUp(user("cleanup"), settings);
        CentralDataStore store = core.getDataStore();
        long now = Clock.getTimestamp();
        store.save(SdkTesting.gps(now - TimeUnit.DAYS.toMillis(2), 47.0, 12, 5));
        store.save(SdkTesting.gps(now - TimeUnit.HOURS.toMillis(1), 47.1, 12, 5));
        store.flush(true);

        runJob("gallevo_required_CLEANUP");
        // The cleanup job stamps a time later than now when it finishes, which ends the wait.
        SdkTesting.pump(() -> prefs().getLastCleanupJobTimestamp() > now);

        List<GPS> left = store.getRange(GPS.class, 0, now, -1);
        // Only the hour-old fix survives, identified by its latitude 47.1.
        assertEquals(1, left.size());
        assertEquals(47.1, left.get(0).latitude, 0);
    }

    @Test
    public void killSwitchPollIsRefusedAndTearsTheSdkDown() throws Exception {
        setUp(user("killswitch"), SdkTesting.settings());
        assertTrue(Gallevo.isSdkSetup(SdkTesting.app()));
        // The count of auth requests so far, so the poll can be shown to make exactly one more.
        long refusals = SdkTesting.authRequests();

        runJob("gallevo_required_KILL_SWITCH_POLLER");
        // The poll's refusal is what clears the internal setup flag, so the wait ends only after
        // the SDK has been torn down.
        SdkTesting.pump(() -> !prefs().isSdkSetupInternally());

        assertFalse(Gallevo.isSdkSetup(SdkTesting.app()));
        assertEquals(refusals + 1, SdkTesting.authRequests());
        // Its jobs are cancelled with it.
        SdkTesting.pump(() -> GooglePlayDriver.getScheduledJobs().isEmpty());
    }

    @Test
    public void resetConnectionsJobRequestsLostActivityUpdatesAgain() throws Exception {
        setUp(user("reset"), SdkTesting.settings());
        // First wait until setup has registered activity updates, then reset FakeGms, so the check
        // below can only pass after the job registers them again.
        SdkTesting.pump(FakeGms::hasActivityUpdates);
        FakeGms.reset();

        runJob("gallevo_required_RESET_CONNECTIONS");
        // Both conditions are needed: the job's own stamp, and activity updates present again.
        SdkTesting.pump(() -> prefs().getLastResetConnectionsTimestamp() > 0 && FakeGms.hasActivityUpdates());
    }

    @Test
    public void lameDuckJobUploadsAnotherDriversDatabase() throws Exception {
        String earlier = user("earlier");
        // A second database is opened directly under a different driver id, before the current
        // user is set up, to stand for data a previous driver left behind.
        CentralDataStore other = CentralDataStore.open(SdkTesting.app(), earlier);
        long start = Clock.getTimestamp() - 60_000;
        Driver driver = new Driver();
        driver.timestamp = start - 1000;
        // This Driver record supplies the userId that the uploaded record is expected to carry.
        driver.userId = "earlier-user";
        other.save(driver);
        other.save(SdkTesting.gps(start, 46.0, 12, 5));
        other.save(SdkTesting.gps(start + 1000, 46.001, 12, 5));
        other.flush(true);
        // The store is closed and the cache cleared, so the current setup does not find it open.
        other.close();
        CentralDataStore.clear();
        DetectionSettings.Builder settings = SdkTesting.settings();
        settings.deviceSettings = deviceSettings(Arrays.asList(uploadConfig(DataPointType.GPS, false)), null);
        setUp(user("current"), settings);

        runJob("gallevo_lame_duck");
        // The lame-duck job counts as done once its tag has left the schedule.
        SdkTesting.pump(() -> GooglePlayDriver.getJob("gallevo_lame_duck") == null);

        List<DataRecord> sent = new ArrayList<>();
        // All records are read (null user), because these carry userId "earlier-user". They are
        // matched by the driver id the database was opened under instead.
        for (DataRecord record : sqsRecords(null)) {
            if (earlier.equals(record.driverId)) {
                sent.add(record);
            }
        }
        assertEquals(1, sent.size());
        assertEquals("earlier-user", sent.get(0).userId);
        assertEquals(2, ((List<?>) document(sent.get(0)).get("data_points")).size());
        CentralDataStore reopened = CentralDataStore.forDriver(earlier);
        // The earlier driver's GPS watermark advances to its newest fix (start+1000), just as for
        // the current driver.
        assertEquals(start + 1000, reopened.getClientSnapshot().getUploadWatermark(DataPointType.GPS));
        // The reference taken by forDriver is released once the watermark has been read.
        reopened.release();
    }

    @Test
    public void debugUploadSendsPreferencesAndDatabaseToBackend() throws Exception {
        String user = user("debug");
        setUp(user, SdkTesting.settings());
        // The preferences setup wrote are on disk, as long after setup on a device: while Android
        // writes them, the upload lists a backup file that is gone by the time it is sent.
        QueuedWork.waitToFinish();

        // await blocks until uploadAllGallevoData reports a result. The notification container
        // pairs id 3 with an empty Notification.
        GallevoOperationResult result = SdkTesting.await(cb -> GallevoDebug.uploadAllGallevoData(
                SdkTesting.app(), SdkTesting.configuration(user), new GallevoNotificationContainer(3, new Notification()), cb));

        assertTrue(result.getErrorMessage(), result.isSuccess());
        Path files = backend().resolve("files").resolve(user);
        // The backend stores each uploaded file under files/<user>, by its file name: the
        // preferences file and the database named after the driver id.
        assertTrue(Files.isRegularFile(files.resolve("com.gallevo.sdk._prefs.xml")));
        assertTrue(Files.isRegularFile(files.resolve("com.gallevo.sdk.db." + prefs().getDriverId())));
    }

    @Test
    public void metricsGatheredIntoDebugDataAreUploaded() throws Exception {
        DetectionSettings.Builder settings = SdkTesting.settings();
        // No upload configs, only a debug record of type SdkMetric, so metrics are what the upload
        // job has to send.
        settings.deviceSettings = deviceSettings(null, Arrays.asList(debugRecord("SdkMetric")));
        setUp(user("metrics"), settings);

        // As TripTracker reports a drive's GPS use; a day later the next event closes the window.
        // A source name outside ASCII reaches the backend as it was.
        GpsUsageEvent.record(SdkTesting.app(), GpsUsageEvent.Stage.inTrip, 90_000, "tést", 42);
        SdkTesting.pump(() -> true);
        // Moving the last metric time back 25 hours puts it past a full day, so the next event
        // below closes the window.
        prefs().setLastSdkMetricTimestamp(Clock.getTimestamp() - TimeUnit.HOURS.toMillis(25));
        GpsUsageEvent.record(SdkTesting.app(), GpsUsageEvent.Stage.afterTripEnd, 1000, "test", 1);
        SdkTesting.pump(() -> true);

        long lastUpload = prefs().getLastUploadJobTimestamp();
        runJob("gallevo_required_UPLOAD");
        SdkTesting.pump(() -> prefs().getLastUploadJobTimestamp() != lastUpload);

        JSONObject metric = null;
        // Every json debug entry is scanned, and the last one matching this driver and the
        // GpsUsage type wins, since the backend keeps entries from earlier runs.
        for (JSONObject entry : debugData("json")) {
            JSONObject key = entry.getJSONObject("key");
            if (prefs().getDriverId().equals(key.getString("driverId"))
                    && key.getInt("metricType") == ResourceUsageType.GpsUsage.value) {
                metric = entry;
            }
        }
        assertEquals("SdkMetric", metric.getString("type"));
        // The value is nested by stage, then by source name. The non-ASCII key survives the round
        // trip unchanged.
        JSONObject inTrip = metric.getJSONObject("value").getJSONObject("inTrip").getJSONObject("tést");
        // The inTrip figures come from the single inTrip event: 42 points and a duration of
        // 90_000.
        assertEquals(42, inTrip.getInt("averageNumPoints"));
        assertEquals(90_000, inTrip.getLong("averageDuration"));
        // Once uploaded, the gathered debug data is removed from the store.
        assertTrue(core().getDataStore().debugDataStore.readAll().isEmpty());
    }

    @Test
    public void logFilesWrittenByTheSdkAreUploaded() throws Exception {
        DetectionSettings.Builder settings = SdkTesting.settings();
        // Warn level, uploaded always and triggered always, so the info line written below must
        // not be sent.
        settings.loggingConfig = logConfig(LogLevel.Warn, UploadPolicy.Always, TriggerPolicy.Always);
        String user = user("logs");
        setUp(user, settings);
        // A marker unique to this run keeps log lines stored by earlier runs from matching.
        String marker = "marker " + user("log");
        DebugLogger.warn("UploadJobsTest", "logFiles", "%s warned", marker);
        DebugLogger.info("UploadJobsTest", "logFiles", "%s informed", marker);

        long lastUpload = prefs().getLastUploadJobTimestamp();
        runJob("gallevo_required_UPLOAD");
        SdkTesting.pump(() -> prefs().getLastUploadJobTimestamp() != lastUpload);

        List<JSONObject> logs = new ArrayList<>();
        // Log files arrive as gzjson debug entries, and only those containing this run's marker
        // count.
        for (JSONObject entry : debugData("gzjson")) {
            if (entry.getString("value").contains(marker)) {
                logs.add(entry);
            }
        }
        // Only the files of the configured levels.
        assertEquals(1, logs.size());
        assertEquals("SdkLog", logs.get(0).getString("type"));
        assertTrue(logs.get(0).getString("value").contains(marker + " warned"));
        // The entry's key carries the app user id given at setup.
        assertEquals(user, logs.get(0).getJSONObject("key").getString("user_id"));
    }

    // ---- the rules the jobs and uploads rest on ----

    @Test
    public void jobsAreDueByTheTimeSinceTheirLastRunAndRecurAfterRunning() throws Exception {
        long now = Clock.getTimestamp();
        // Before setup, the last runs are set as follows: UPLOAD ten minutes ago, CLEANUP never
        // (-1), RESET_CONNECTIONS just now.
        prefs().setLastUploadJobTimestamp(now - 600_000);
        prefs().setLastCleanupJobTimestamp(-1);
        prefs().setLastResetConnectionsTimestamp(now);
        SdkTesting.setUpBehindLicence(SdkTesting.configuration(user("rules")), SdkTesting.settings().build());

        // UPLOAD ran 10 minutes ago: once in the rest of its hour, and every hour on wifi.
        SdkTesting.pump(() -> GooglePlayDriver.getJob("gallevo_UPLOAD") != null);
        Job once = GooglePlayDriver.getJob("gallevo_required_UPLOAD");
        assertFalse(once.isRecurring());
        // The windows asserted here are 90% and 110% of the interval. For the one-off UPLOAD the
        // interval is what is left of its hour, 0.9×(3600−600)=2700 s, with ten seconds allowed
        // for time passing during setup.
        assertTrue(window(once)[0] >= 2690 && window(once)[0] <= 2700);
        // In the job dispatcher's constraints, 2 is any network and 1 is an unmetered network, so
        // the one-off runs on any connection and the hourly job only on an unmetered one.
        assertArrayEquals(new int[] {2}, once.getConstraints());
        Job hourly = GooglePlayDriver.getJob("gallevo_UPLOAD");
        assertTrue(hourly.isRecurring());
        // For the hourly job, 0.9×3600=3240 and 1.1×3600=3960 seconds.
        assertArrayEquals(new int[] {3240, 3960}, window(hourly));
        assertArrayEquals(new int[] {1}, hourly.getConstraints());

        // CLEANUP never ran: it runs at once, then recurs daily when charging and idle, and every
        // two days whatever the device does.
        SdkTesting.pump(() -> prefs().getLastCleanupJobTimestamp() > 0
                && GooglePlayDriver.getJob("gallevo_CLEANUP") != null
                && GooglePlayDriver.getJob("gallevo_required_CLEANUP").isRecurring());
        Job daily = GooglePlayDriver.getJob("gallevo_CLEANUP");
        assertTrue(daily.isRecurring());
        assertArrayEquals(new int[] {77760, 95040}, window(daily));
        // Constraints 4 and 8 are charging and idle. The window is 0.9×86400=77760 to
        // 1.1×86400=95040 seconds.
        assertArrayEquals(new int[] {4, 8}, daily.getConstraints());
        // Two days: 0.9×172800=155520 and 1.1×172800=190080 seconds, with no constraints asserted.
        assertArrayEquals(new int[] {155520, 190080}, window(GooglePlayDriver.getJob("gallevo_required_CLEANUP")));

        // Both tag forms name their type; others name none.
        assertEquals(JobScheduler.JobType.KILL_SWITCH_POLLER, JobScheduler.JobType.fromTag("gallevo_required_KILL_SWITCH_POLLER"));
        assertEquals(JobScheduler.JobType.RESET_CONNECTIONS, JobScheduler.JobType.fromTag("gallevo_RESET_CONNECTIONS"));
        assertNull(JobScheduler.JobType.fromTag("gallevo_lame_duck"));
        // A bare type name without the "gallevo_" prefix names no type.
        assertNull(JobScheduler.JobType.fromTag("UPLOAD"));
    }

    @Test
    public void uploadRulesFollowNetworkChargingAndDebugRequests() {
        DeviceState state = new DeviceState();
        state.networkConnected = true;
        // On a connected metered network, upload is allowed only when both flags are true. Turning
        // either one off refuses it.
        assertTrue(UploadRules.isUploadAllowed(true, true, state));
        assertFalse(UploadRules.isUploadAllowed(false, true, state));
        assertFalse(UploadRules.isUploadAllowed(true, false, state));
        state.wifiConnected = true;
        state.charging = true;
        // With wifi and charging both set, even two false flags allow upload.
        assertTrue(UploadRules.isUploadAllowed(false, false, state));

        DataTypeUploadConfig.DataTypeUploadConfigBuilder config = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
        config.dataType = DataPointType.GPS;
        config.onlyOnWifi = true;
        long before = Clock.getTimestamp();
        // With wifi, onlyOnWifi GPS may go up to at least the time the call started.
        assertTrue(UploadRules.getUploadUntilTimestamp(config.build(), state) >= before);
        // Debug-only data goes up to the later of the debug report and the last feedback.
        config.onlyOnDebugUpload = true;
        state.debugTimestamp = 1000;
        state.feedbackTimestamp = 2000;
        // The later of 1000 and 2000 is 2000.
        assertEquals(2000, UploadRules.getUploadUntilTimestamp(config.build(), state));
        state.wifiConnected = false;
        // Off wifi, this onlyOnWifi debug data gets -1 even though a debug report exists.
        assertEquals(-1, UploadRules.getUploadUntilTimestamp(config.build(), state));
        state.networkConnected = false;
        // With no network, nothing is allowed, whatever the flags.
        assertFalse(UploadRules.isUploadAllowed(true, true, state));
    }

    @Test
    public void sqsUploadsInBatchesAndAFailedSendKeepsTheWatermark() throws Exception {
        String user = user("batches");
        // The batch size is a 3×65536-byte budget divided by a point's upload size plus a quarter.
        // For example, with a size of 40 bytes, 40×5/4=50 and 196608/50=3932 points.
        int perBatch = 3 * 65536 / (SdkTesting.gps(0, 0, 12, 5).uploadSizeBytes() * 5 / 4);
        List<GPS> points = new ArrayList<>();
        long start = Clock.getTimestamp() - 3_600_000;
        // The loop runs from 0 to perBatch inclusive, giving perBatch+1 points: one full batch and
        // a second batch of one.
        for (int i = 0; i <= perBatch; i++) {
            points.add(SdkTesting.gps(start + i * 1000L, 47.0, 12, 5));
        }
        SqsUploader uploader = new SqsUploader("test-app", "driver", user, SdkTesting.QUEUE,
                new BasicAWSCredentials("a", "b"));
        // The return value is the timestamp of the last point sent, start+perBatch×1000, which
        // becomes the new watermark.
        assertEquals(start + perBatch * 1000L, uploader.uploadDataPoints(points));
        List<DataRecord> sent = sqsRecords(user);
        assertEquals(2, sent.size());
        assertEquals(perBatch, ((List<?>) document(sent.get(0)).get("data_points")).size());
        assertEquals(1, ((List<?>) document(sent.get(1)).get("data_points")).size());

        // A queue the service refuses: nothing is sent, the watermark stays, the job retries.
        DetectionSettings.Builder settings = SdkTesting.settings();
        // An SDK key naming a queue the backend does not have, so sending fails.
        settings.sdkKey = SdkTesting.sdkKey("test-app", "no-such-queue");
        settings.deviceSettings = deviceSettings(Arrays.asList(uploadConfig(DataPointType.GPS, false)), null);
        CentralDataStore store = setUp(user("refused"), settings).getDataStore();
        store.save(SdkTesting.gps(start, 47.0, 12, 5));
        store.flush(true);
        // runJob returns 1 when the send failed, and the test reads that as a retry.
        assertEquals(1, new UploadTask(SdkTesting.app()).runJob());
        // The GPS watermark stays at 0, so the point is sent again on the next run.
        assertEquals(0, store.getClientSnapshot().getUploadWatermark(DataPointType.GPS));
    }

    @Test
    public void logUploadFollowsTheLoggingPolicy() throws Exception {
        setUp(user("policy"), SdkTesting.settings());
        LogFileUploader uploader = new LogFileUploader(SdkTesting.app(), prefs().getDriverId());
        DeviceState state = new DeviceState();
        state.networkConnected = true;
        // What the SDK logged so far goes first.
        assertEquals(0, uploader.uploadLog(logConfig(LogLevel.Warn, UploadPolicy.Always, TriggerPolicy.Always), state));
        String marker = "marker " + user("policy");
        // One millisecond before the log lines are written, so a debug timestamp equal to this
        // predates them.
        long before = Clock.getTimestamp() - 1;
        DebugLogger.error("UploadJobsTest", "logPolicy", "%s failed", marker);
        DebugLogger.warn("UploadJobsTest", "logPolicy", "%s warned", marker);

        // No upload policy: no upload.
        assertEquals(0, uploader.uploadLog(logConfig(LogLevel.Error, null, TriggerPolicy.Always), state));
        // Never over a metered network.
        assertEquals(0, uploader.uploadLog(logConfig(LogLevel.Error, UploadPolicy.Never, TriggerPolicy.Always), state));
        // Nothing with the marker reached the backend from either of the two calls before.
        assertEquals(0, logsWith(marker));
        // On wifi: the configured level, not the more verbose one.
        state.wifiConnected = true;
        assertEquals(0, uploader.uploadLog(logConfig(LogLevel.Error, UploadPolicy.Never, TriggerPolicy.Always), state));
        assertEquals(1, logsWith(marker + " failed"));
        // Only the error line matches level Error. The warn line is more verbose and is held back.
        assertEquals(0, logsWith(marker + " warned"));
        // A debug report asks for the more verbose levels too, up to its time.
        state.debugTimestamp = before;
        assertEquals(0, uploader.uploadLog(logConfig(LogLevel.Error, UploadPolicy.Always, TriggerPolicy.Always), state));
        // A debug time before the warn line does not reach it.
        assertEquals(0, logsWith(marker + " warned"));
        state.debugTimestamp = Clock.getTimestamp();
        assertEquals(0, uploader.uploadLog(logConfig(LogLevel.Error, UploadPolicy.Always, TriggerPolicy.Always), state));
        // Once the debug time is after it, the warn line is sent. The error line still appears
        // once, because it is not re-sent.
        assertEquals(1, logsWith(marker + " warned"));
        assertEquals(1, logsWith(marker + " failed"));
    }

    // ---- helpers ----

    private static int users;

    /** An app user id no earlier run has used (the backend keeps what it stored). */
    static String user(String name) {
        // The counter keeps two ids made in the same millisecond apart.
        return name + "-" + System.currentTimeMillis() + "-" + (++users);
    }

    static AuthState prefs() {
        return AuthState.getInstance(SdkTesting.app());
    }

    static Path backend() throws Exception {
        // The directory the backend writes into, from which the reader helpers below resolve their
        // files.
        return Paths.get(SdkTesting.startBackend());
    }

    /** Behind the licence, every job having just run: none is due until the test makes it so. */
    static GallevoCore setUp(String user, DetectionSettings.Builder settings) throws Exception {
        // All four last-run stamps are set to now before setup, so that setup sees nothing as
        // overdue.
        long now = Clock.getTimestamp();
        prefs().setLastUploadJobTimestamp(now);
        prefs().setLastCleanupJobTimestamp(now);
        prefs().setLastResetConnectionsTimestamp(now);
        prefs().setLastLameDuckWatermarkTimestamp(now);
        GallevoCore core = SdkTesting.setUpBehindLicence(SdkTesting.configuration(user), settings.build());
        // The recurring upload job being scheduled is taken as the sign that setup has scheduled
        // its jobs.
        SdkTesting.pump(() -> GooglePlayDriver.getJob("gallevo_UPLOAD") != null);
        // The services the setup started have run and the SDK's thread is idle.
        SdkTesting.onHandler(() -> { });
        return core;
    }

    /** The dispatcher starts the scheduled job now (as when it falls due). */
    static void runJob(String tag) {
        // startNow is only tried once the tag is scheduled, and it must report that it started the
        // job.
        SdkTesting.pump(() -> GooglePlayDriver.getJob(tag) != null);
        assertTrue(GooglePlayDriver.startNow(tag));
    }

    static GallevoCore core() {
        return GallevoCore.getSetupInstance(SdkTesting.app());
    }

    static DebugRecord debugRecord(String type) {
        DebugRecord.Builder builder = new DebugRecord.Builder();
        builder.dataType = type;
        return builder.build();
    }

    static LogSaveConfig logConfig(LogLevel level, UploadPolicy upload, TriggerPolicy trigger) {
        LogSaveConfig.Builder builder = new LogSaveConfig.Builder();
        builder.logLevel = level;
        builder.uploadPolicy = upload;
        builder.triggerPolicy = trigger;
        return builder.build();
    }

    /** The debug data entries the backend stored for this encoding (json, gzjson). */
    static List<JSONObject> debugData(String encoding) throws Exception {
        // Each encoding has its own file, debug/<encoding>.jsonl. If the file is missing, an empty
        // list is returned.
        Path file = backend().resolve("debug").resolve(encoding + ".jsonl");
        List<JSONObject> entries = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                Object json = new JSONTokener(line).nextValue();
                // A line may hold one object or an array of them. Either way each object becomes
                // its own entry.
                JSONArray array = json instanceof JSONArray ? (JSONArray) json : new JSONArray().put(json);
                for (int i = 0; i < array.length(); i++) {
                    entries.add(array.getJSONObject(i));
                }
            }
        }
        return entries;
    }

    static int[] window(Job job) {
        // The cast expects an execution-window trigger. Its start and end are in seconds.
        JobTrigger.ExecutionWindowTrigger trigger = (JobTrigger.ExecutionWindowTrigger) job.getTrigger();
        return new int[] {trigger.getWindowStart(), trigger.getWindowEnd()};
    }

    static int logsWith(String marker) throws Exception {
        int count = 0;
        // Counts log entries containing the text, as logs are sent in the gzjson encoding.
        for (JSONObject entry : debugData("gzjson")) {
            if (entry.getString("value").contains(marker)) {
                count++;
            }
        }
        return count;
    }

    static DataTypeUploadConfig uploadConfig(DataPointType type, boolean onlyOnDebugUpload) {
        DataTypeUploadConfig.DataTypeUploadConfigBuilder builder = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
        builder.dataType = type;
        builder.onlyOnDebugUpload = onlyOnDebugUpload;
        return builder.build();
    }

    static DeviceSettings deviceSettings(List<DataTypeUploadConfig> configs, List<DebugRecord> debugRecords) {
        DeviceSettings.Builder builder = new DeviceSettings.Builder();
        // Null lists are passed to the builder as they are.
        builder.dataTypeUploadConfigs = configs;
        builder.debugRecords = debugRecords;
        return builder.build();
    }

    /** The DataRecords the SQS stand-in stored for this app user (null: all). */
    static List<DataRecord> sqsRecords(String userId) throws Exception {
        Path data = backend();
        // The queue's file is named after the part of QUEUE after the first slash. For "123/q"
        // this gives "q". With no slash, indexOf gives -1 and the whole string is used.
        String queue = SdkTesting.QUEUE.substring(SdkTesting.QUEUE.indexOf('/') + 1);
        Path file = data.resolve("sqs").resolve(queue + ".txt");
        List<DataRecord> records = new ArrayList<>();
        if (!Files.exists(file)) {
            return records;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            BufferTransport transport = new BufferTransport();
            // Each line is one DataRecord in Thrift binary encoding, written as Base64.
            transport.b.write(android.util.Base64.decode(line.trim(), android.util.Base64.NO_WRAP));
            DataRecord record = DataRecord.ADAPTER.read(new BinaryProtocol(transport));
            // A null user keeps every record.
            if (userId == null || userId.equals(record.userId)) {
                records.add(record);
            }
        }
        return records;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> document(DataRecord record) throws Exception {
        // The payload is gzipped BSON. It is decompressed in full, then read as one top-level
        // document.
        byte[] bytes = FilePaths.readBytes(new GZIPInputStream(new ByteArrayInputStream(record.payload.toByteArray())));
        return (Map<String, Object>) bson(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN), false);
    }

    /** Reads one little-endian BSON document (or array) of the types the SDK writes. */
    static Object bson(ByteBuffer buffer, boolean array) {
        // A BSON document opens with an int32 total length that counts the length field itself, so
        // end is where the document stops.
        int end = buffer.position() + buffer.getInt();
        Map<String, Object> document = new LinkedHashMap<>();
        byte type;
        // Each element opens with a type byte. A zero byte ends the document.
        while ((type = buffer.get()) != 0) {
            StringBuilder key = new StringBuilder();
            // Keys are NUL-terminated. Each byte is cast to char, so only ASCII keys read back
            // correctly.
            for (byte b; (b = buffer.get()) != 0; ) {
                key.append((char) b);
            }
            Object value;
            switch (type) {
                case 0x01: value = buffer.getDouble(); break;
                // A string's int32 length includes its trailing NUL, which text.length − 1 drops.
                // The rest is decoded as UTF-8, which keeps "tést" intact.
                case 0x02: byte[] text = new byte[buffer.getInt()];
                    buffer.get(text);
                    value = new String(text, 0, text.length - 1, StandardCharsets.UTF_8);
                    break;
                // Embedded documents and arrays recurse, and each call moves the buffer past its
                // own end.
                case 0x03: value = bson(buffer, false); break;
                case 0x04: value = bson(buffer, true); break;
                // Binary data is an int32 length, then a subtype byte that is skipped, then the
                // bytes themselves.
                case 0x05: byte[] binary = new byte[buffer.getInt()];
                    buffer.get();
                    buffer.get(binary);
                    value = binary;
                    break;
                case 0x08: value = buffer.get() != 0; break;
                case 0x10: value = buffer.getInt(); break;
                case 0x12: value = buffer.getLong(); break;
                // Any other type byte stores null for its key.
                default: value = null;
            }
            document.put(key.toString(), value);
        }
        // The position jumps to the recorded end, past the closing zero byte, so the caller
        // resumes right after this document.
        buffer.position(end);
        // Array keys are "0", "1" and so on in order. The LinkedHashMap keeps insertion order, so
        // the values come back in array order.
        return array ? new ArrayList<>(document.values()) : document;
    }
}
