/*
 * Checks MainActivity's start path and its account status screen against the test server. launch
 * loads a driver's profile, then starts MainActivity from the restart intent; which fragment fills
 * the container depends on the stored profile. launchWithStaleProfile instead stores an inactive
 * profile by hand and starts the activity directly, so the screen is chosen from old data while
 * the server says otherwise. Status rows, alerts and started activities are read through
 * Robolectric shadows, and the tests cover the check button, the restart when the account is
 * complete, an unknown driver, the documents row, the home screen and the binding of the calling
 * service.
 */
package com.dornezo.driver;

import static com.dornezo.driver.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.general.files.SinchService;
import com.view.MButton;
import com.view.MaterialRippleLayout;
import com.zalnevan.DeliveryFragment;
import com.zalnevan.InactiveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Waits for the status reply and returns the status rows. */
    static RecyclerView statusRows(MainActivity main) {
        // The status list; its rows are filled once the server's reply comes in.
        RecyclerView rows = main.findViewById(R.id.inActiveRecyclerView);
        // Both must hold: the loader has gone and the list has an adapter, so the rows come from
        // the reply.
        waitFor(() -> main.findViewById(R.id.loadingBar).getVisibility() == View.GONE && rows.getAdapter() != null);
        return rows;
    }

    static View row(RecyclerView rows, int position) {
        // A row's view holder exists only after layout, so waitFor keeps running the looper until
        // it does.
        return waitFor(() -> rows.findViewHolderForAdapterPosition(position)).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static MButton checkStatusButton(MainActivity main) {
        // The view under this id is the ripple wrapper; the button it wraps is its child view.
        return (MButton) ((MaterialRippleLayout) main.findViewById(R.id.btn_type2)).getChildView();
    }

    static String latestAlert() {
        // Waits for any alert to appear and gives back its message text.
        return shadowOf(waitFor(ShadowAlertDialog::getLatestAlertDialog)).getMessage().toString();
    }

    /** A driver whose stored profile is older than the server's state. */
    static MainActivity launchWithStaleProfile(String driverId, String appType) {
        signIn(driverId);
        // eStatus "inactive" makes MainActivity open the status screen first, whatever the server
        // now says.
        store().storeData("User_Profile", "{\"eStatus\":\"inactive\",\"APP_TYPE\":\"" + appType + "\"}");
        // Started directly rather than through loadProfile, so the stale profile stays in place.
        return startMain(new Intent(app(), MainActivity.class));
    }

    @Test
    public void startShowsTheStatusScreenToAnInactiveDriverAndTheHomeToAnActiveOne() {
        // Driver 1 starts on the status screen and driver 2 on the delivery home.
        assertTrue(screenOf(launch("1")) instanceof InactiveFragment);
        assertTrue(screenOf(launch("2")) instanceof DeliveryFragment);
    }

    @Test
    public void statusIsCheckedOnResumeAndByTheButton() {
        MainActivity main = launch("1");
        RecyclerView rows = statusRows(main);
        // Driver 1 gets two status rows, the second one still open.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Registration successful", text(row(rows, 0), R.id.titleTxt));
        assertEquals("Upload your documents", text(row(rows, 1), R.id.titleTxt));
        assertEquals("Upload documents", text(row(rows, 1), R.id.btn));

        MButton check = checkStatusButton(main);
        assertEquals("Check account status", check.getText().toString());
        check.performClick();
        assertEquals("Your account is not active yet. Please finish the steps above.", latestAlert());
        // A check that finds the account incomplete only shows the alert and starts no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void completeStatusRestartsTheAppIntoTheHomeScreen() {
        MainActivity main = launchWithStaleProfile("2", "Ride-Delivery");
        // The first screen follows the stale profile.
        assertTrue(screenOf(main) instanceof InactiveFragment);
        // The status check finds driver 2 complete and starts a restart without any click.
        Intent restart = waitFor(() -> shadowOf(app()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The restarted activity reads the refreshed profile and opens the home screen.
        assertTrue(screenOf(startMain(restart)) instanceof DeliveryFragment);

        // By the button, a dialog tells first; its button restarts.
        checkStatusButton(main).performClick();
        AlertDialog done = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Your account is active now.", shadowOf(done).getMessage().toString());
        // In this dialog the negative button is the one that restarts.
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), waitFor(() -> shadowOf(app()).getNextStartedActivity()).getComponent().getClassName());
    }

    @Test
    public void uberXDriversAlsoNeedManageTimeToBeActive() {
        // Driver 5 runs with the UberX app type, whose stricter rule leaves the account inactive.
        MainActivity main = launchWithStaleProfile("5", "UberX");
        statusRows(main);
        checkStatusButton(main).performClick();
        assertEquals("Your account is not active yet. Please finish the steps above.", latestAlert());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anUnsuccessfulStatusReplyShowsTheServersMessage() {
        // Driver 99 is unknown to the server, so no profile is stored and the start falls back to
        // the status screen.
        MainActivity main = launch("99");
        assertTrue(screenOf(main) instanceof InactiveFragment);
        assertEquals("No driver account was found.", latestAlert());
    }

    @Test
    public void theDocumentsRowOpensTheDocumentList() {
        MainActivity main = launch("1");
        row(statusRows(main), 1).findViewById(R.id.btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ListOfDocumentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Driver", open.getStringExtra("PAGE_TYPE"));
        // The app type passed on comes from the server's data, not from the profile string the
        // test stored.
        assertEquals("Ride-Delivery-UberX", open.getStringExtra("apptype"));
        assertEquals("13", open.getStringExtra("UBERX_PARENT_CAT_ID"));
        assertTrue(open.getBooleanExtra("isUploadDocWiseActivity", false));
    }

    @Test
    public void theDeliveryHomeShows() {
        MainActivity main = launch("2");
        DeliveryFragment home = (DeliveryFragment) screenOf(main);
        assertTrue(home.isResumed());
        // The home fragment's view is a direct child of the container.
        assertSame(main.findViewById(R.id.container), home.getView().getParent());
    }

    @Test
    public void theAppBindsTheCallingServiceUntilTheScreenGoes() {
        ActivityController<MainActivity> screen = startMainController(loadProfile("2"));
        MainActivity main = screen.get();
        // The binder is the one the service's onBind returned, wired up by startMainController.
        assertTrue(waitFor(main::getSinchServiceInterface) instanceof SinchService.SinchServiceInterface);
        screen.destroy();
        // MainActivity is itself the ServiceConnection, and destroying it unbinds it.
        assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(main));
    }
}
