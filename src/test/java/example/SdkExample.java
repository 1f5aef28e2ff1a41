package example;

import android.app.Notification;
import android.content.Context;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.internal.SdkTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The driving SDK's short example (not a test; run by `mvn -q test -Dtest=SdkExample`): an app sets
 * the SDK up with its configuration, its GallevoBroadcastReceiver and its notification provider, and
 * prints the result. The SDK's backend stand-in always refuses the SDK key (the licence check), so
 * setup ends in INVALID_SDK_KEY and the SDK stays not set up. -DsdkKey and -DdriverId change the
 * values passed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /** The app's receiver of what the SDK reports; its callbacks run on the main thread. */
    public static class DriveReceiver extends GallevoBroadcastReceiver {
        @Override
        public void onDriveStart(Context context, ActiveDriveInfo startInfo) {
            System.out.println("Drive started: " + startInfo.trackingId);
        }

        @Override
        public void onDriveResume(Context context, ActiveDriveInfo resumeInfo) {
            System.out.println("Drive resumed: " + resumeInfo.trackingId);
        }

        @Override
        public void onDriveEnd(Context context, DriveInfo driveInfo) {
            System.out.println("Drive ended: " + driveInfo.driveId);
        }

        @Override
        public void onDriveAnalyzed(Context context, DriveInfo driveInfo) {
            System.out.println("Drive analyzed: " + driveInfo.driveId);
        }

        @Override
        public void onAccident(Context context, AccidentInfo accidentInfo) {
            System.out.println("Accident: " + accidentInfo.accidentId);
        }

        @Override
        public void onGallevoSettingsChange(Context context) {
            System.out.println("Device settings changed");
        }
    }

    /** The notifications the SDK shows while it records or looks for a drive (required from Android 8). */
    public static class Notifications implements GallevoNotificationProvider {
        @Override
        public GallevoNotificationContainer getInDriveNotificationContainer(Context context) {
            return new GallevoNotificationContainer(1, notification(context, "Recording your drive"));
        }

        @Override
        public GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context) {
            return new GallevoNotificationContainer(2, notification(context, "Looking for a drive"));
        }

        private static Notification notification(Context context, String text) {
            return new Notification.Builder(context, "drives")
                    .setContentTitle(text)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .build();
        }
    }

    @Test
    public void run() throws Exception {
        SdkTesting.startBackend();
        Context context = RuntimeEnvironment.getApplication();

        GallevoDriverAttributes attributes = new GallevoDriverAttributes();
        attributes.setGroup("couriers");
        GallevoConfiguration configuration = new GallevoConfiguration(
                System.getProperty("sdkKey", "my-sdk-key"),
                System.getProperty("driverId", "driver-42"),
                attributes,
                GallevoDriveDetectionMode.AUTO_ON);
        System.out.println("Driver id " + configuration.getDriverId() + " valid: "
                + Gallevo.isValidInputParameter(configuration.getDriverId()));

        AtomicReference<GallevoOperationResult> result = new AtomicReference<>();
        Gallevo.setup(context, configuration, DriveReceiver.class, Notifications.class, result::set);
        // The result arrives on the main looper; under Robolectric it is run here.
        SdkTesting.pump(() -> result.get() != null);

        if (result.get().isSuccess()) {
            System.out.println("Setup succeeded");
        } else {
            System.out.println("Setup failed: " + result.get().getErrorCode() + ": "
                    + result.get().getErrorMessage());
        }
        System.out.println("SDK set up: " + Gallevo.isSdkSetup(context));
    }
}
