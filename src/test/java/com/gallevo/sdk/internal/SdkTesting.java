package com.gallevo.sdk.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.utilities.GallevoContentProvider;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import testsupport.StandInServer;

/**
 * Test support for the SDK under Robolectric.
 *
 * <p>Authenticating the SDK key is the SDK's licence check, and its server stand-in always refuses.
 * Tests of the jobs behind it therefore begin behind it: {@link #setUpBehindLicence} stores, through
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

    /** Starts the SDK backend stand-in (HTTPS on 127.0.0.1:443) once per JVM; returns its data dir. */
    public static String startBackend() throws Exception {
        StandInServer.start("SdkServer", 443, "target/sdk-server/server.p12", "changeit", "target/sdk-server/data", "443");
        return "target/sdk-server/data";
    }

    /** The key the backend would hand out: base64 of the binary UploaderConfig. */
    public static String sdkKey(String applicationId) throws Exception {
        UploaderConfig.Builder key = new UploaderConfig.Builder();
        key.accessKey = "test-access";
        key.secretKey = "test-secret";
        key.queueUrl = QUEUE;
        key.applicationId = applicationId;
        BufferTransport transport = new BufferTransport();
        UploaderConfig.ADAPTER.write(new BinaryProtocol(transport), key.build());
        return Base64.encodeToString(transport.b.readByteArray(), Base64.NO_WRAP);
    }

    /** Settings as a successful authentication returns them; tests adjust the builder. */
    public static DetectionSettings.Builder settings() throws Exception {
        DetectionSettings.Builder settings = new DetectionSettings.Builder();
        settings.sdkKey = sdkKey("test-app");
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

    /** The state GallevoCore.setup leaves after the licence check passed; returns the instance. */
    public static GallevoCore setUpBehindLicence(GallevoConfiguration configuration, DetectionSettings settings,
            Class<? extends GallevoBroadcastReceiver> receiver) {
        final Context context = app();
        // Android creates the SDK's provider when the process starts; each test has a new application.
        Robolectric.setupContentProvider(GallevoContentProvider.class, "com.dornezo.driver.gallevoprovider");
        final AuthState store = AuthState.getInstance(context);
        final UploaderConfig key = SdkKeyCodec.decodeSdkKey(settings.sdkKey);
        // A device always has an android id; Robolectric's has none until one is set.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        final String androidId = PublicApiUtils.getAndroidId(context);
        AuthResponse response = new AuthResponse(SdkConfigCodec.toBinary(settings), 200);
        response.isNetworkResponse = true;
        store.setDriverId(PublicApiUtils.computeDriverId(context.getPackageName(), key.applicationId,
                configuration.getDriverId(), androidId));
        store.onAuthenticationResponse(response);
        store.setAppIntentServiceClass(receiver);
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
