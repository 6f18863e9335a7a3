/*
 * Shows the home menu, starts LoanSharkService and an ad banner, and keeps on screen the credit
 * count read from setting 11. When no credits are left, RefreshCredits greys the new-loan button,
 * offers a dialog leading to CreditsActivity and slides the credits image back and forth. The
 * other buttons open their screens. NewLoan starts a loan only while credits remain.
 */
package rr.loanshark;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {

    DatabaseHandler dbHandler;

    ImageView img_credits;
    TextView lbl_credits;
    Button btn_newloan;
    Button btn_myitems;
    Button btn_myloans;
    Button btn_settings;

    /**
     * Guards the out-of-credits dialog. It is cleared when the dialog is shown and set again only
     * when GoToCredits runs, so declining the dialog keeps it from reappearing on later resumes.
     */
    boolean earn_credits = true;
    /**
     * Counts the finished slide legs of the credits image: even values slide left and odd values
     * slide back.
     */
    int runs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        dbHandler = new DatabaseHandler(getApplicationContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        img_credits = (ImageView) findViewById(R.id.img_credits);
        lbl_credits = (TextView) findViewById(R.id.lbl_credits);

        btn_newloan = (Button) findViewById(R.id.btn_newloan);
        btn_myitems = (Button) findViewById(R.id.btn_myitems);
        btn_myloans = (Button) findViewById(R.id.btn_myloans);
        btn_settings = (Button) findViewById(R.id.btn_settings);

        // Start Service
        Intent loanSharkService = new Intent(this, LoanSharkService.class);
        this.startService(loanSharkService);

        AdView mAdView = (AdView) findViewById(R.id.ad_banner_main_footer);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // onResume follows onCreate, so on launch RefreshCredits runs twice, and the earn_credits
        // flag keeps the dialog to a single showing.
        RefreshCredits();
    }

    @Override
    public void onResume(){
        super.onResume();

        RefreshCredits();

        // Clears the selected state that the click handlers set, so a button does not stay
        // highlighted after its screen is closed.
        btn_newloan.setSelected(false);
        btn_myitems.setSelected(false);
        btn_myloans.setSelected(false);
        btn_settings.setSelected(false);
    }

    /**
     * Runs on every resume, so credits spent or earned on other screens are shown. With zero
     * credits it also resets runs, which restarts the animation from its first leg.
     */
    private void RefreshCredits(){
        int credits = dbHandler.getSetting(11).getValueInteger();
        lbl_credits.setText(String.valueOf(credits) + "x");
        btn_newloan.setTextColor(credits > 0 ? Color.BLACK : Color.GRAY);

        if(credits < 1){

            if (earn_credits) {
                earn_credits = false;
                DialogHandler dialog = new DialogHandler();
                dialog.Confirm(this,
                        getResources().getString(R.string.dlg_credits_title),
                        getResources().getString(R.string.dlg_credits_message),
                        getResources().getString(R.string.dlg_no),
                        getResources().getString(R.string.dlg_yes),
                        GoToCredits());
            }
            runs = 0;
            StartAnimation();
        }
    }

    private void StartAnimation() {
        // Legs alternate by parity. Runs 0, 2 and 4 slide the plain image 100 px left, and runs 1,
        // 3 and 5 slide the flipped image back. Each leg's end increments runs and starts the next
        // leg until runs reaches 6, which makes three round trips.
        if ((runs & 1 ) == 0) {
            TranslateAnimation anim = new TranslateAnimation(0,-100,0,0);
            // Fill-after holds the image at its end position, so the next leg starts where this
            // one stopped.
            anim.setFillAfter(true);
            anim.setDuration(4000);
            anim.setRepeatCount(0);
            anim.setRepeatMode(0);
            anim.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationEnd(Animation animation) {
                    runs++;
                    if (runs < 6) {
                        StartAnimation();
                    }
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });
            img_credits.setMaxHeight(25);
            img_credits.setMaxWidth(50);
            img_credits.setImageResource(R.drawable.credits);
            img_credits.startAnimation(anim);
        } else {
            TranslateAnimation anim = new TranslateAnimation(-100,0,0,0);
            anim.setFillAfter(true);
            anim.setDuration(4000);
            anim.setRepeatCount(0);
            anim.setRepeatMode(0);
            anim.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationEnd(Animation animation) {
                    runs++;
                    if (runs < 6) {
                        StartAnimation();
                    } else {
                        // After the sixth leg the unflipped image is restored.
                        img_credits.setImageResource(R.drawable.credits);
                    }
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });
            img_credits.setMaxHeight(25);
            img_credits.setMaxWidth(50);
            img_credits.setImageResource(R.drawable.credits_flip);
            img_credits.startAnimation(anim);
        }
    }


    public Runnable GoToCredits(){
        return new Runnable() {
            @Override
            public void run() {
                // Re-arms the dialog so it can show again when the user returns still without
                // credits.
                earn_credits = true;
                startActivity(new Intent(MainActivity.this, CreditsActivity.class));
            }
        };
    }

    public void NewLoan(View v){

        v.setSelected(true);

        // Credits are read fresh from the database instead of from the label, so a tap on the
        // greyed button still brings up the dialog when none remain.
        int credits = dbHandler.getSetting(11).getValueInteger();
        if (credits > 0) {
            startActivity(new Intent(MainActivity.this, NewLoanActivity.class));
        } else {
            DialogHandler dialog = new DialogHandler();
            dialog.Confirm(this,
                    getResources().getString(R.string.dlg_credits_title),
                    getResources().getString(R.string.dlg_credits_message),
                    getResources().getString(R.string.dlg_no),
                    getResources().getString(R.string.dlg_yes),
                    GoToCredits());
        }
    }

    public void MyLoans(View v) {
        v.setSelected(true);
        startActivity(new Intent(MainActivity.this, MyLoansActivity.class));
    }

    public void MyItems(View v) {
        v.setSelected(true);
        startActivity(new Intent(MainActivity.this, MyItemsActivity.class));
    }

    public void Settings(View v) {
        v.setSelected(true);
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }

    public void Credits(View v) {
        startActivity(new Intent(MainActivity.this, CreditsActivity.class));
    }

}
