package rr.loanshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the out-of-credits path and the credits screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndCreditsTest {

    @After
    public void noAds() {
        InterstitialAd.setAdAvailableForTesting(false);
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startShowsCreditsStartsServiceAndOpensEachScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("10x", ((TextView) main.findViewById(R.id.lbl_credits)).getText().toString());
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(LoanSharkService.class.getName(), service.getComponent().getClassName());
        assertTrue(main.findViewById(R.id.ad_banner_main_footer) instanceof AdView);
        assertNull(ShadowDialog.getLatestDialog());

        int[] buttons = {R.id.btn_newloan, R.id.btn_myloans, R.id.btn_myitems, R.id.btn_settings,
                R.id.img_credits};
        Class<?>[] screens = {NewLoanActivity.class, MyLoansActivity.class, MyItemsActivity.class,
                SettingsActivity.class, CreditsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], classOf(shadowOf(main).getNextStartedActivity()));
        }
    }
}
