/*
 * Stands in for the SDK core in standalone mode by passing settings to a GallevoMock class that it
 * loads by name through reflection. Each reflective call swallows its failures, so a missing
 * testing library leaves these calls without effect instead of throwing. Drive operations and
 * feedback return UNSUPPORTED_OPERATION errors, and most component getters return null. The public
 * fields fM, fN, fO and fP hold a drive for getActiveDriveInfo and a(), and aO() clears them. The
 * constructor calls aO(), so no drive is shown until those fields are assigned.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implementation used with the GallevoSDK-testing library. Settings are handed to
 * GallevoMock through reflection; most operations are unsupported or do nothing.
 */
public final class StandaloneGallevo extends GallevoCore {
    private Context context;
    public DriveInfo fM;
    public long fN;
    private AuthState settingsStore;
    public double fO;
    public ArrayList<Long> fP;

    /**
     * The settings store is fetched once and kept, so tearDown, scheduleWork and getSettingsStore
     * all use the same store.
     */
    StandaloneGallevo(Context context) {
        this.context = context;
        this.settingsStore = AuthState.getInstance(this.context);
        aO();
    }

    /**
     * Nothing is set up here: the state lives in the settings store and in the mock, which
     * scheduleWork fills.
     */
    @Override
    protected final void initialize(String referrerId, GallevoConfiguration conf, String aaid, DeviceInfo deviceInfo) {
    }

    /**
     * Returns true only when GallevoMock has both a broadcast receiver and a notification provider
     * and the settings store passes all three setup checks. Any reflection failure returns false,
     * for example a missing class or method.
     */
    static boolean isSDKSetup(Context context) {
        try {
            Class<?> cls = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
            Object instance = cls.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            Object appBroadcastReceiver = cls.getMethod("getAppBroadcastReceiver", new Class[0]).invoke(instance, new Object[0]);
            Object appNotificationProvider = cls.getMethod("getAppNotificationProvider", new Class[0]).invoke(instance, new Object[0]);
            AuthState preferences = AuthState.getInstance(context);
            // A single failing condition is enough to give false, and the mock's objects are
            // checked before the settings store.
            if (appBroadcastReceiver == null || appNotificationProvider == null || !preferences.isSdkSetupExternally() || !preferences.isNotificationDisabled(context) || !preferences.isAppIntentServiceUsable()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The insurance period, manual drive start and stop, mock accidents and feedback all return
     * the same UNSUPPORTED_OPERATION error.
     */
    @Override
    protected final GallevoOperationResult stopAndSaveInsurancePeriod() {
        return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    /**
     * Always returns success, even when the mock class is missing or the invoked method throws.
     * The context is not read, which is why scheduleWork passes null.
     */
    @Override
    public final GallevoOperationResult setDetectionMode(Context context, GallevoDriveDetectionMode mode) {
        try {
            Class<?> cls = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
            Object instance = cls.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            Method declaredMethod = cls.getMethod("setDriveDetectionMode", new Class[]{GallevoDriveDetectionMode.class});
            try {
                declaredMethod.invoke(instance, new Object[]{mode});
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        return GallevoOperationResult.createSuccess();
    }

    @Override
    protected final GallevoOperationResult beginDrive(Context context, String externalTripId) {
        return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    protected final GallevoOperationResult stopDrive(Context context) {
        return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    public final GallevoOperationResult tearDown(Context context) {
        // Only the stored settings and the shared instance are cleared; the mock's state is left
        // as it is.
        this.settingsStore.clear();
        GallevoCore.instance = null;
        return GallevoOperationResult.createSuccess();
    }

    @Override
    protected final GallevoOperationResult mockAccident(Context context, GallevoAccidentConfidence confidence) {
        return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    public final void scheduleWork() {
        // The steps run in order: receiver class, then notification provider name, then detection
        // mode. A failure in one step skips the steps after it. For example, a null notification
        // provider class throws when getName is called, so the detection mode is never sent.
        AuthState preferences = this.settingsStore;
        try {
            Class<?> cls = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
            Object instance = cls.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            cls.getMethod("setAppBroadcastReceiver", new Class[]{Class.class}).invoke(instance, new Object[]{preferences.getAppIntentServiceClass()});
            cls.getMethod("setAppNotificationProvider", new Class[]{String.class}).invoke(instance, new Object[]{preferences.getNotificationProviderClass().getName()});
            setDetectionMode(null, preferences.getGallevoConfiguration().getGallevoDriveDetectionMode());
        } catch (Exception e) {
        }
    }

    /**
     * Tracking, status, drive-state and event hooks do nothing in standalone mode.
     */
    @Override
    public final void notifyStatus(Context context, int command) {
    }

    @Override
    public final void startTracking() {
    }

    /**
     * No data store, connectivity monitor, event store or scheduler exists here, so each of these
     * getters returns null.
     */
    @Override
    public final CentralDataStore getDataStore() {
        return null;
    }

    @Override
    public final ConnectivityMonitor getConnectivityMonitor() {
        return null;
    }

    @Override
    public final EventJsonBuilder getEventStore() {
        return null;
    }

    @Override
    public final ScheduledExecutorService getScheduler() {
        return null;
    }

    @Override
    protected final void setSessionId(String sessionId) {
        // The outer catch covers a missing mock class, and the inner catch covers a failing
        // setSessionId call. Both are ignored.
        try {
            Class<?> cls = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
            Object instance = cls.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            try {
                cls.getMethod("setSessionId", new Class[]{String.class}).invoke(instance, new Object[]{sessionId});
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /** Estimates the current position along the mock drive from the elapsed time. */
    @Override
    public final ActiveDriveInfo getActiveDriveInfo() {
        // With no drive held, the result is null. Otherwise the identifiers and start time are
        // copied from fM, and the current speed is taken from the average speed.
        if (this.fM == null) {
            return null;
        }
        ActiveDriveInfo result = new ActiveDriveInfo();
        result.trackingId = this.fM.trackingId;
        result.driveId = this.fM.driveId;
        result.startTimeMillis = this.fM.startTimeMillis;
        result.currentSpeed = this.fM.averageSpeed;
        result.sessionId = this.fM.sessionId;
        result.currentLocation = null;
        result.distanceMeters = 0.0d;
        // Position is estimated only when fO is positive and fP is non-empty. Otherwise the
        // location stays null and the distance stays 0.
        if (this.fO > 0.0d) {
            if (this.fP.size() <= 0) {
                return result;
            }
            // Elapsed milliseconds since fN are divided by fO to get an offset into drive time.
            // For example, with fO = 2 and 60 000 ms elapsed, the target is startTimeMillis + 30
            // 000.
            double millisDiff = Clock.getTimestamp() - this.fN;
            double speed = this.fO;
            // The search needs fP sorted in ascending order. A miss returns -(insertion point) -
            // 1, which the next lines turn back into the insertion point, the first entry not
            // before the target. For example, with fP = [s, s+20000, s+40000] and target s+30000,
            // the search returns -3, which becomes 2.
            int waypointIndex = Arrays.binarySearch(this.fP.toArray(), Long.valueOf(this.fM.startTimeMillis + ((long) (millisDiff / speed))));
            if (waypointIndex < 0) {
                waypointIndex = (waypointIndex + 1) * -1;
            }
            // A target after the last entry gives an insertion point equal to the size, which is
            // clamped to the last index.
            if (waypointIndex == this.fP.size()) {
                waypointIndex--;
            }
            // Indexes into fM.waypoints with an index taken from fP, so the waypoints need at
            // least as many entries as fP.
            result.currentLocation = this.fM.waypoints.get(waypointIndex).location;
            double index = waypointIndex;
            double size = this.fP.size();
            // The distance is index / size of the total. For example, index 2 of 3 gives two
            // thirds of distanceMeters, and the last index gives (size - 1) / size.
            result.distanceMeters = index / size * this.fM.distanceMeters;
        }
        return result;
    }

    @Override
    public final void stopTracking() {
    }

    @Override
    public final void startHighPowerReadyModeIfNeeded() {
    }

    @Override
    final void cleanUp() {
    }

    @Override
    public final void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
    }

    @Override
    @NonNull
    public final AuthState getSettingsStore() {
        return this.settingsStore;
    }

    @Override
    public final void resetState() {
    }

    @Override
    public final void dispatchEvent(int eventId, DriveState driveListener, String text, DriveOptions driveOptions) {
    }

    @Override
    final UserActivityManager getActivityTracker() {
        return null;
    }

    @Override
    protected final GallevoOperationResult recordEventFeedback(EventFeedback eventFeedback) {
        return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    protected final GallevoOperationResult recordTripFeedback(TripFeedback tripFeedback) {
        return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    public final void aO() {
        // Restores the no-drive state: fN = -1 and fO = 0 turn off position estimation in getActiveDriveInfo.
        this.fM = null;
        this.fP = null;
        this.fO = 0.0d;
        this.fN = -1;
    }

    @Override
    public final ActiveDriveHolder getActiveDrive() {
        return null;
    }

    @Override
    public final SettingsManager getSettingsManager() {
        // A new SettingsManager is built on each call, so separate calls never return the same object.
        return new SettingsManager(this.settingsStore, null, null);
    }

    @Override
    public final void setActiveDrive(ActiveDriveHolder activeDrive) {
    }

    @Override
    final NoPowerLocationManager getLocationTracker() {
        return null;
    }

    @Override
    public final TripManager getTripManager() {
        return null;
    }

    @Override
    public final List<String> getOtherDriverIds(String driverId) {
        return null;
    }

    /**
     * Returns the context passed to the constructor.
     */
    @Override
    public final Context getAppContext() {
        return this.context;
    }

    /**
     * Copies fM into dest, except that trackingId is set to null and sessionId comes from the
     * settings store. This needs fM and dest.score to be non-null, because only gallevoScore is
     * written into the existing score. The events, waypoints and eventRatings lists are shared by
     * reference, not copied.
     */
    public final void a(DriveInfo dest) {
        dest.trackingId = null;
        dest.sessionId = this.settingsStore.getSessionId();
        dest.averageSpeed = this.fM.averageSpeed;
        dest.distanceMeters = this.fM.distanceMeters;
        dest.driveId = this.fM.driveId;
        dest.driveType = this.fM.driveType;
        dest.endTimeMillis = this.fM.endTimeMillis;
        dest.maxSpeed = this.fM.maxSpeed;
        dest.phonePosition = this.fM.phonePosition;
        dest.score.gallevoScore = this.fM.score.gallevoScore;
        dest.events = this.fM.events;
        dest.startTimeMillis = this.fM.startTimeMillis;
        dest.userMode = this.fM.userMode;
        dest.waypoints = this.fM.waypoints;
        dest.eventRatings = this.fM.eventRatings;
    }
}
