/*
 * Displays the stored credit count and trades one watched interstitial ad for one more credit.
 * onCreate opens the database handler, starts loading the first ad and fills the label. A tap on
 * EarnCredits shows the ad only when one is loaded, and otherwise shows the red no-ad toast.
 * Closing a shown ad adds one credit to setting 11, refreshes the label from the database and
 * starts loading the next ad.
 */
package rr.loanshark;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows the credit count and earns one credit for each interstitial ad watched to its end.
 */
public class CreditsActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used by RefreshCredits and the ad listener, so both depend on
     * onCreate having run first.
     */
    DatabaseHandler dbHandler;
    TextView lbl_credits;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        dbHandler = new DatabaseHandler(getApplicationContext());
        lbl_credits = (TextView) findViewById(R.id.lbl_credits);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.unitid_inter_credits));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The credit is earned once the ad has been shown and closed.
                dbHandler.UpdateCredits(1);
                RefreshCredits();
                // Starts loading the next ad so that a later EarnCredits tap can find one loaded
                // instead of getting the no-ad toast.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        RefreshCredits();
    }

    private void RefreshCredits() {
        // Setting 11 keeps the count in int_value, and the label adds an x suffix, so a stored 10
        // reads "10x".
        lbl_credits.setText(String.valueOf(dbHandler.getSetting(11).getValueInteger()) + "x");
    }

    public void EarnCredits(View v) {
        // Without a loaded ad nothing is shown, so the listener never runs and no credit is added.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            ErrorToast(R.string.msg_no_ad);
        }
    }

    public void CancelCredits(View v) {
        finish();
    }

    /**
     * Shows an error in the red toast, placed as on the other screens.
     */
    private void ErrorToast(int msgId) {
        // Inflated with no parent because the view becomes the toast's own view through setView.
        View toastView = getLayoutInflater().inflate(R.layout.toast_red, null);
        ((TextView) toastView.findViewById(R.id.txt_toast)).setText(msgId);
        Toast toast = new Toast(getApplicationContext());
        toast.setView(toastView);
        // Sits at the bottom centre, 175 pixels up from the edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 175);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
