package com.dornezo.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.general.files.GeneralFunctions;
import com.general.files.MyApp;
import com.general.files.SinchService;
import com.utils.Consts;

import java.io.File;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.StandInServer;

/** Runs the app as its user would: against the app server stand-in, as a given driver. */
final class AppTesting {

    private AppTesting() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static GeneralFunctions store() {
        return new GeneralFunctions(app());
    }

    /** The URL of the app server stand-in (stubs/server/AppServer.java), seeded from app-data.json. */
    static String serverUrl() {
        try {
            File data = File.createTempFile("app-store", ".json");
            data.delete();
            data.deleteOnExit();
            return "http://127.0.0.1:" + StandInServer.start("AppServer", 0, "{port}", "stubs/server/app-data.json", data.getPath()) + "/";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Stores what a sign-in would leave: the server URL and the driver id. */
    static void signIn(String driverId) {
        store().storeData(Consts.SERVER_URL_KEY, serverUrl());
        store().storeData(BuildConfig.USER_ID_KEY, driverId);
    }

    /** Signs in, then lets the app load the driver's profile and restart; returns the restart intent. */
    static Intent loadProfile(String driverId) {
        signIn(driverId);
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // drop earlier starts
        }
        MyApp.getInstance().restartWithGetDataApp();
        return waitFor(() -> shadowOf(app()).getNextStartedActivity());
    }

    /** Starts the app for the driver as the app starts itself, and returns its MainActivity. */
    static MainActivity launch(String driverId) {
        Intent start = loadProfile(driverId);
        return startMain(start);
    }

    static MainActivity startMain(Intent intent) {
        return startMainController(intent).get();
    }

    static ActivityController<MainActivity> startMainController(Intent intent) {
        // Robolectric connects a bound service only to a binder it is given: give it the service's own.
        Intent bind = new Intent(app(), SinchService.class);
        IBinder binder = Robolectric.buildService(SinchService.class).create().get().onBind(bind);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app(), SinchService.class), binder);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Fragment screenOf(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until the supplier gives a non-null, non-false value (server replies come in on it). */
    static <T> T waitFor(Supplier<T> condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
