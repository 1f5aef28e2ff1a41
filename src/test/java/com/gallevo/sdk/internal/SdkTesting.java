package com.gallevo.sdk.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.GallevoContentProvider;
import com.google.android.gms.location.FakeGms;
import com.google.android.gms.location.LocationRequest;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import testsupport.StandInServer;

/**
 * Test support for the SDK under Robolectric.
 *
 * <p>Authenticating the SDK key is the SDK's licence check, and its server stand-in always refuses.
 * Tests of what lies behind it therefore begin behind it: {@link #setUpBehindLicence} stores, through
 * the SDK's own classes, the state that a successful authentication and setup leave (stored config,
 * derived driver id, setup flags, setup alarm, the set-up instance), exactly as
 * GallevoCore.setup does after a 200.
 *
 * <p>Robolectric records started services without running them, while the SDK's handler thread waits
 * for TripService/GallevoService to answer; {@link #pump} runs them (and the main looper) on the test
 * thread until a condition holds.
 */
public final class SdkTesting {

    public static final String QUEUE = "123456789012/sdk-test-queue";

    private SdkTesting() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each test starts as a new process on a device, as Robolectric gives it a new Application
     * but keeps the statics: the singletons that hold an earlier test's application, receivers or
     * state (the SDK's and LocalBroadcastManager) are forgotten, the stand-ins hold nothing, the
     * device has its android id, Android has created the SDK's provider, and the SDK backend
     * stand-in runs. Call it first, in @Before.
     */
    public static void newProcess() throws Exception {
        AuthState.resetCache();
        forget(AuthState.class, "prefs", AuthState.getInstance(app()));
        forget(JobScheduler.class, "instance", null);
        forget(BroadcastSender.class, "instance", null);
        forget(LocalBroadcastManager.class, "mInstance", null);
        CentralDataStore.clear();
        DetectionServices.recorder = null;
        ServiceManager.tripServiceRunning = false;
        GooglePlayDriver.reset();
        FakeGms.reset();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Robolectric.setupContentProvider(GallevoContentProvider.class, "com.dornezo.driver.gallevoprovider");
        startBackend();
    }

    private static void forget(Class<?> owner, String field, Object in) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(in, null);
    }

    /** Starts the SDK backend stand-in (HTTPS on 127.0.0.1:443) once per JVM; returns its data dir. */
    public static String startBackend() throws Exception {
        StandInServer.start("SdkServer", 443, "target/sdk-server/server.p12", "changeit", "target/sdk-server/data", "443");
        return "target/sdk-server/data";
    }

    /** Requests the backend stand-in got for the licence check so far. */
    public static long authRequests() throws Exception {
        Path log = Paths.get(startBackend(), "requests.jsonl");
        return !Files.exists(log) ? 0
                : Files.readAllLines(log).stream().filter(l -> l.contains("authenticate_sdk")).count();
    }

    /** The key the backend would hand out: base64 of the binary UploaderConfig. */
    public static String sdkKey(String applicationId, String queueUrl) throws Exception {
        UploaderConfig.Builder key = new UploaderConfig.Builder();
        key.accessKey = "test-access";
        key.secretKey = "test-secret";
        key.queueUrl = queueUrl;
        key.applicationId = applicationId;
        BufferTransport transport = new BufferTransport();
        UploaderConfig.ADAPTER.write(new BinaryProtocol(transport), key.build());
        return Base64.encodeToString(transport.b.readByteArray(), Base64.NO_WRAP);
    }

    /** Settings as a successful authentication returns them; tests adjust the builder. */
    public static DetectionSettings.Builder settings() throws Exception {
        DetectionSettings.Builder settings = new DetectionSettings.Builder();
        settings.sdkKey = sdkKey("test-app", QUEUE);
        settings.uploadKey = "upload";
        settings.authKey = "auth";
        settings.appKey = "app";
        settings.accessKey = "access";
        settings.verboseLevel = 2;
        return settings;
    }

    public static GallevoConfiguration configuration(String driverId) {
        return new GallevoConfiguration("sdk-key-under-test", driverId, null, GallevoDriveDetectionMode.AUTO_ON);
    }

    /** Stores the settings as a successful authentication does. */
    public static void storeConfig(DetectionSettings settings) {
        AuthResponse response = new AuthResponse(SdkConfigCodec.toBinary(settings), 200);
        response.isNetworkResponse = true;
        AuthState.getInstance(app()).onAuthenticationResponse(response);
    }

    /**
     * The state GallevoCore.setup leaves after the licence check passed, with AppReceiver as the
     * app's receiver; returns the instance.
     */
    public static GallevoCore setUpBehindLicence(GallevoConfiguration configuration, DetectionSettings settings) {
        final Context context = app();
        final AuthState store = AuthState.getInstance(context);
        final UploaderConfig key = SdkKeyCodec.decodeSdkKey(settings.sdkKey);
        final String androidId = PublicApiUtils.getAndroidId(context);
        store.setDriverId(PublicApiUtils.computeDriverId(context.getPackageName(), key.applicationId,
                configuration.getDriverId(), androidId));
        storeConfig(settings);
        store.setAppIntentServiceClass(AppReceiver.class);
        store.setNotificationProviderClass(Notifications.class);
        store.setConfiguration(configuration);
        store.setSdkSetupInternally(true);
        final AtomicReference<GallevoCore> core = new AtomicReference<>();
        HandlerHolder.postWithContext(context, () -> {
            GallevoCore instance = GallevoCore.getSetupInstance(context);
            instance.initialize(key.applicationId, configuration, androidId, DeviceInfo.collect(context));
            instance.scheduleWork();
            store.setSdkSetupExternally(true);
            core.set(instance);
        });
        pump(() -> core.get() != null);
        return core.get();
    }

    /** Runs the main looper and the services Robolectric recorded as started, until done holds. */
    public static void pump(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                runService(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls an operation and waits for its callback's result. */
    public static GallevoOperationResult await(java.util.function.Consumer<GallevoOperationCallback> operation) {
        final AtomicReference<GallevoOperationResult> result = new AtomicReference<>();
        operation.accept(result::set);
        pump(() -> result.get() != null);
        return result.get();
    }

    /** Runs a task on the SDK's handler thread and waits for it. */
    public static void onHandler(Runnable task) {
        final AtomicReference<Boolean> done = new AtomicReference<>(false);
        HandlerHolder.postWithContext(app(), () -> {
            task.run();
            done.set(true);
        });
        pump(done::get);
    }

    /** Explicit broadcasts the SDK sent to the app's receiver with this action. */
    public static List<Intent> sentToApp(String action) {
        List<Intent> found = new ArrayList<>();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // A synchronized list the SDK's threads add to while the test reads it.
        synchronized (sent) {
            for (Intent intent : sent) {
                if (action.equals(intent.getAction()) && intent.getComponent() != null
                        && AppReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    /** Collects the SDK's in-process broadcasts with these actions, from now on. */
    public static List<Intent> listen(String... actions) {
        final List<Intent> into = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastSender.getInstance(app()).register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
        return into;
    }

    /** Whether the SDK holds a location request of this priority. */
    public static boolean locationRequested(int priority) {
        for (LocationRequest request : FakeGms.getLocationRequests()) {
            if (request.getPriority() == priority) {
                return true;
            }
        }
        return false;
    }

    /** A stored fix as the SDK records it (no smoothing), at longitude 4. */
    public static GPS gps(long timestamp, double latitude, double speed, double accuracy) {
        GPS.GPSBuilder builder = new GPS.GPSBuilder();
        builder.timestamp = timestamp;
        builder.latitude = latitude;
        builder.longitude = 4.0;
        builder.rawSpeed = speed;
        builder.horizontalAccuracy = accuracy;
        return builder.buildGps();
    }

    /** The app's receiver; the SDK's explicit broadcasts to it are read with sentToApp. */
    public static class AppReceiver extends GallevoBroadcastReceiver {
        @Override public void onDriveStart(Context context, ActiveDriveInfo startInfo) { }
        @Override public void onDriveResume(Context context, ActiveDriveInfo resumeInfo) { }
        @Override public void onDriveEnd(Context context, DriveInfo driveInfo) { }
        @Override public void onDriveAnalyzed(Context context, DriveInfo driveInfo) { }
        @Override public void onAccident(Context context, AccidentInfo accidentInfo) { }
        @Override public void onGallevoSettingsChange(Context context) { }
    }

    /** The app's notification provider, which setup requires from Android 8. */
    public static final class Notifications implements GallevoNotificationProvider {
        @Override
        public GallevoNotificationContainer getInDriveNotificationContainer(Context context) {
            return new GallevoNotificationContainer(1, new Notification());
        }

        @Override
        public GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context) {
            return new GallevoNotificationContainer(2, new Notification());
        }
    }
}
