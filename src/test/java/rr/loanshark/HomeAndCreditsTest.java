/*
 * Robolectric tests that drive the main screen and the credits screen against the database the
 * activities create in the test application. The first test checks the seeded count of 10, the
 * started service, the banner, and which screen each button opens. The second drains the credits
 * to 0 before the main screen starts, then checks the grey New loan button, a dialog raised once,
 * and an offer that leads to the credits screen. The third checks that a credit is added only when
 * an ad is available.
 */
package rr.loanshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start, the out-of-credits path and the credits screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndCreditsTest {

    /**
     * Turns test ad availability off after each test so that a test which enables it does not
     * carry over to later ones.
     */
    @After
    public void noAds() {
        InterstitialAd.setAdAvailableForTesting(false);
    }

    @Test
    public void startShowsCreditsStartsServiceAndOpensEachScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The seeded credit count of 10 from DatabaseHandler.onCreate, shown with the x suffix.
        assertEquals("10x", ((TextView) main.findViewById(R.id.lbl_credits)).getText().toString());
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(LoanSharkService.class.getName(), service.getComponent().getClassName());
        assertTrue(main.findViewById(R.id.ad_banner_main_footer) instanceof AdView);
        // With credits left, no dialog opens at start.
        assertNull(ShadowDialog.getLatestDialog());

        int[] buttons = {R.id.btn_newloan, R.id.btn_myloans, R.id.btn_myitems, R.id.btn_settings,
                R.id.img_credits};
        Class<?>[] screens = {NewLoanActivity.class, MyLoansActivity.class, MyItemsActivity.class,
                SettingsActivity.class, CreditsActivity.class};
        // Each click must start exactly the screen at the same index in screens.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], TestSupport.classOf(shadowOf(main).getNextStartedActivity()));
        }
    }

    @Test
    public void outOfCreditsGreysNewLoanAndOffersCreditsOnce() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Ten decrements of the seeded 10 leave 0 before MainActivity is built, so its first
        // display sees no credits.
        for (int i = 0; i < 10; i++) db.UpdateCredits(-1);

        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("0x", ((TextView) main.findViewById(R.id.lbl_credits)).getText().toString());
        Button newLoan = (Button) main.findViewById(R.id.btn_newloan);
        assertEquals(Color.GRAY, newLoan.getCurrentTextColor());
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs queued main-looper work so the dismissal has taken effect before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!first.isShowing() && shadowOf(main).getNextStartedActivity() == null);

        // A pause and resume must not raise a new dialog: the latest is still the one shown at
        // start.
        controller.pause().resume();
        assertEquals(first, ShadowDialog.getLatestDialog());

        newLoan.performClick();
        // With 0 credits, New loan starts no screen and opens a separate offer dialog instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer != first && offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CreditsActivity.class, TestSupport.classOf(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void creditsScreenEarnsACreditOnlyForAWatchedAd() {
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        TextView count = (TextView) credits.findViewById(R.id.lbl_credits);
        assertEquals("10x", count.getText().toString());

        // With no ad available, the tap gives the no-ad toast and the count stays at 10.
        credits.findViewById(R.id.btn_earn_credits).performClick();
        assertEquals(credits.getString(R.string.msg_no_ad), TestSupport.toastText());
        assertEquals("10x", count.getText().toString());

        InterstitialAd.setAdAvailableForTesting(true);
        // A new activity is built after availability is turned on, so its first load can succeed.
        // The tap is then expected to raise the count from 10 to 11 both on screen and in setting
        // 11.
        credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        count = (TextView) credits.findViewById(R.id.lbl_credits);
        credits.findViewById(R.id.btn_earn_credits).performClick();
        assertEquals("11x", count.getText().toString());
        assertEquals(11, (int) new DatabaseHandler(credits).getSetting(11).getValueInteger());
    }
}
