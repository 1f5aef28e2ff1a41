/*
 * Checks the bank details screen end to end against the test server. Each test signs in as a
 * driver id, so the URL and id are stored, then opens BankDetailActivity and waits until its
 * content area shows. Replies arrive on the main looper, which waitFor runs until a condition
 * holds. The tests then fill the four boxes, press submit through its ripple wrapper, and check
 * loading, saving, empty-field errors, the mandatory mode that blocks going back, and an
 * unreachable server.
 */
package com.dornezo.driver;

import static com.dornezo.driver.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.utils.Consts;
import com.view.MButton;
import com.view.MaterialRippleLayout;
import com.view.editBox.MaterialEditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BankDetailActivityTest {

    /**
     * Same order as the values given to submit and the saved array: holder name, account number,
     * routing number, bank name.
     */
    static final int[] BOXES = {R.id.vBankAccountHolderNameBox, R.id.vAccountNumberBox, R.id.vRoutingNumberBox, R.id.vBankName};

    /** Opens the screen and waits for the saved details to load. */
    static BankDetailActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume; the loaded details come
        // later, so open then waits.
        BankDetailActivity screen = Robolectric.buildActivity(BankDetailActivity.class, intent).setup().get();
        // The condition is a Boolean; waitFor keeps idling the looper while it is false.
        waitFor(() -> screen.findViewById(R.id.contentArea).getVisibility() == View.VISIBLE);
        return screen;
    }

    static BankDetailActivity open() {
        return open(new Intent(app(), BankDetailActivity.class));
    }

    static MaterialEditText box(BankDetailActivity screen, int i) {
        return screen.findViewById(BOXES[i]);
    }

    static void submit(BankDetailActivity screen, String... values) {
        // Needs at least four values; any beyond the fourth are ignored.
        for (int i = 0; i < 4; i++) {
            box(screen, i).setText(values[i]);
        }
        ((MButton) ((MaterialRippleLayout) screen.findViewById(R.id.submitBtn)).getChildView()).performClick();
    }

    @Test
    public void savedDetailsLoadOnOpen() {
        // signIn stores only the server URL and the id; no profile is loaded for this test.
        signIn("2");
        BankDetailActivity screen = open();
        assertEquals("Bank Details", ((android.widget.TextView) screen.findViewById(R.id.titleTxt)).getText().toString());
        assertEquals("Account holder name", box(screen, 0).getHint().toString());
        // What the test server keeps for driver 2.
        String[] saved = {"Ben Okafor", "000123456789", "110000000", "First Test Bank"};
        for (int i = 0; i < 4; i++) {
            assertEquals(saved[i], box(screen, i).getText().toString());
        }
    }

    @Test
    public void submitSavesTheDetailsAndConfirms() {
        signIn("3");
        BankDetailActivity screen = open();
        submit(screen, "Chen Li", "5550001", "021000021", "River Bank");
        // The loader is an AlertDialog too: wait for the one that follows it.
        AlertDialog saved = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Your bank details are saved.", shadowOf(saved).getMessage().toString());
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the message finishes the screen.
        assertTrue(waitFor(screen::isFinishing));

        // A second screen loads the details from the server again, so matching values show that
        // the submit was stored there and not only on screen.
        BankDetailActivity again = open();
        assertEquals("River Bank", box(again, 3).getText().toString());
        assertEquals("5550001", box(again, 1).getText().toString());
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        signIn("4");
        BankDetailActivity screen = open();
        // " " counts as empty like "", because the text is trimmed before it is checked.
        submit(screen, "Dana Novak", " ", "", "Lake Bank");
        assertNull(box(screen, 0).getError());
        assertEquals("Required", box(screen, 1).getError().toString());
        assertEquals("Required", box(screen, 2).getError().toString());
        assertNull(box(screen, 3).getError());
        // No dialog at all means no loader opened, so no request was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backIsBlockedUntilDetailsAreSet() {
        // Unlike signIn, loadProfile also fetches driver 4's profile and stores it before the
        // screen opens.
        loadProfile("4");
        BankDetailActivity screen = open(new Intent(app(), BankDetailActivity.class).putExtra("mandatory", true));
        // Advances one second of looper time so the warning toast posted at start is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Please add your bank details first.", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion can only see a toast from the back button.
        ShadowToast.reset();
        screen.findViewById(R.id.backImgView).performClick();
        assertEquals("Please add your bank details first.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Driver 2's profile, and no mandatory extra, so back is not held.
        loadProfile("2");
        screen = open();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndTheFormAgain() {
        signIn("2");
        // Replaces the stored URL with a loopback port that the test expects nothing to answer on,
        // so the request fails.
        store().storeData(Consts.SERVER_URL_KEY, "http://127.0.0.1:9/");
        BankDetailActivity screen = open();
        assertEquals("Something went wrong. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure the loader is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.loadingBar).getVisibility());
    }
}
