/*
 * Lets the user create a loan record or view and edit an existing one, with a background counter
 * that shows how much of the loan period remains. onCreate picks the mode from the intent extras:
 * an "id" above zero loads that loan into the form, and otherwise an "item" extra can preselect
 * the lent item. Saving, updating and returning all go through DatabaseHandler. Closing goes
 * through Finish or the counter thread: if the thread is running, these paths only clear
 * runCounterThread, and the thread itself then reopens the calling list and finishes the screen.
 * An interstitial ad may be shown after a save or a return, and closing it leads to Finish.
 */
package rr.loanshark;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NewLoanActivity extends FragmentActivity {
    private static final int PICK_CONTACT = 1;

    /**
     * Loaded once in onCreate and shown after a save or a return if it is ready; its close handler
     * calls Finish, so the screen stays open until the ad is dismissed.
     */
    private InterstitialAd mInterstitialAd;

    private DatabaseHandler dbHandler;

    /**
     * Stays -1 for a new loan. It is set only when an existing loan loads, so the `loan_id > 0`
     * test in the date dialog tells edit mode from create mode.
     */
    private int loan_id = -1;
    private boolean sms_autosend = false;
    /**
     * Copied from the intent together with from_my_loans; CheckListReload tests this one first, so
     * if both are set MyItemsActivity wins.
     */
    private boolean from_my_items = false;
    private boolean from_my_loans = false;

    private ProgressBar progressBar;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * counter thread run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Written on the UI thread and read by the counter thread. Clearing it ends the counter loop,
     * and the thread then runs the closing steps at its end.
     */
    private volatile boolean runCounterThread = false;
    /**
     * Set when the screen is destroyed without a closing path (rotation, the system), so the
     * counter thread stops without closing or reopening anything.
     */
    private volatile boolean destroyed = false;
    /**
     * Set by the date dialog after a new return date is saved. The counter thread then restarts
     * this screen with the same intent, so the progress is recomputed from the new date.
     */
    private boolean recreateActivity = false;
    /**
     * Stored as a double so that the division in the counter yields a fraction rather than an
     * integer quotient.
     */
    private final double hundred = 100f;
    /**
     * Written on the counter thread and read inside the posted UI runnable; it holds the remaining
     * share of the loan period as 0–100.
     */
    private double progressLoan = hundred;

    /**
     * These views are static, so they refer to whichever instance most recently ran onCreate.
     */
    static TextView txt_item;
    static TextView txt_item_id;
    static TextView txt_name;
    static TextView txt_phone;
    static TextView txt_email;
    static TextView txt_startdate;
    static TextView txt_returndate;
    static TextView txt_progress;
    ToggleButton tbtn_loantype;
    CheckBox cb_light;
    CheckBox cb_vibrate;
    CheckBox cb_sound;
    CheckBox cb_email;
    CheckBox cb_sms;
    CheckBox cb_facebook;
    CheckBox cb_whatsapp;

    /**
     * Set true in onCreate and cleared on each closing path (back press, Finish, end of the
     * counter thread).
     */
    public static boolean isactive = false;

    /**
     * Static labels, filled only when an existing loan loads. That branch is the only place the
     * counter runs, so GetFormattedTimeSpan never reads them before they are set.
     */
    private static String str_Day;
    private static String str_Days;

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newloan);

        isactive = true;

        // Uses the application context, so the handler is not tied to this activity instance.
        dbHandler = new DatabaseHandler(this.getApplicationContext());

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.unitid_inter_newloan_save));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Finish();
            }
        });
        requestNewInterstitial();

        txt_item_id = (TextView) findViewById(R.id.txt_item_id);
        txt_item = (TextView) findViewById(R.id.txt_item);
        txt_name = (TextView) findViewById(R.id.txt_displayname);
        txt_phone = (TextView) findViewById(R.id.txt_phonenumber);
        txt_email = (TextView) findViewById(R.id.txt_email);
        txt_startdate = (TextView) findViewById(R.id.txt_startdate);
        txt_returndate = (TextView) findViewById(R.id.txt_returndate);
        tbtn_loantype = (ToggleButton) findViewById(R.id.tbtn_loantype);
        txt_progress = (TextView) findViewById(R.id.txt_progress);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        cb_light = (CheckBox) findViewById(R.id.cb_light);
        cb_vibrate = (CheckBox) findViewById(R.id.cb_vibrate);
        cb_sound = (CheckBox) findViewById(R.id.cb_sound);
        cb_email = (CheckBox) findViewById(R.id.cb_email);
        cb_sms = (CheckBox) findViewById(R.id.cb_sms);
        cb_facebook = (CheckBox) findViewById(R.id.cb_facebook);
        cb_whatsapp = (CheckBox) findViewById(R.id.cb_whatsapp);

        // Setting 2 is parsed as a boolean; the SMS checkbox is shown only when it reads "true".
        sms_autosend = Boolean.parseBoolean(dbHandler.getSetting(2).getValueString());
        if (sms_autosend) cb_sms.setVisibility(View.VISIBLE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An "id" above zero switches to view/edit mode. A missing or non-positive id falls
            // through to the "item" check, which only preselects an item for a new loan.
            if (extras.getInt("id", -1) > 0) {
                from_my_items = extras.getBoolean("myitems", false);
                from_my_loans = extras.getBoolean("myloans", false);

                Loan loan = dbHandler.getLoan(extras.getInt("id", -1));
                if (loan != null) {
                    str_Day = getResources().getString(R.string.lbl_day);
                    str_Days = getResources().getString(R.string.lbl_days);

                    loan_id = loan.getId();
                    int item_id = loan.getLoan_item();
                    txt_item_id.setText(String.valueOf(item_id));
                    // The toggle's checked state stands for loan type 0. SaveLoan and UpdateLoan
                    // map it back the same way (checked → 0, unchecked → 1).
                    tbtn_loantype.setChecked(loan.getLoan_type() == 0);

                    Item item = dbHandler.getItem(item_id);
                    if (item != null) txt_item.setText(item.getName());

                    txt_name.setText(loan.getName());
                    txt_phone.setText(loan.getPhone());
                    txt_email.setText(loan.getEmail());
                    txt_startdate.setText(loan.getLoan_startdate());
                    txt_returndate.setText(loan.getLoan_returndate());

                    cb_light.setChecked(loan.getLight() == 1);
                    // Each listener is attached after setChecked, so filling the form does not
                    // fire UpdateLoan. Only a change by the user saves immediately.
                    cb_light.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            UpdateLoan();
                        }
                    });

                    cb_vibrate.setChecked(loan.getVibrate() == 1);
                    cb_vibrate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            UpdateLoan();
                        }
                    });

                    cb_sound.setChecked(loan.getSound() == 1);
                    cb_sound.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            UpdateLoan();
                        }
                    });

                    cb_email.setChecked(loan.getMail() == 1);
                    cb_facebook.setChecked(loan.getFacebook() == 1);
                    cb_whatsapp.setChecked(loan.getWhatsapp() == 1);
                    cb_sms.setChecked(loan.getSms() == 1);
                    cb_sms.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            UpdateLoan();
                        }
                    });

                    // In view mode the layout changes: the start date row appears, Cancel reads
                    // Back, and save, item picking, contact picking and the type toggle are
                    // hidden.
                    TableRow tr_startdate = (TableRow) findViewById(R.id.tr_startdate);
                    tr_startdate.setVisibility(View.VISIBLE);

                    Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
                    btn_cancel.setText(getResources().getText(R.string.btn_back));

                    Button btn_save = (Button) findViewById(R.id.btn_save);
                    btn_save.setVisibility(View.GONE);

                    LinearLayout ll_item = (LinearLayout) findViewById(R.id.ll_item);
                    ll_item.setVisibility(View.GONE);

                    ImageButton ibtn_contacts = (ImageButton) findViewById(R.id.ibtn_contacts);
                    ibtn_contacts.setVisibility(View.GONE);

                    tbtn_loantype.setVisibility(View.GONE);

                    Button btn_loaditem = (Button) findViewById(R.id.btn_loaditem);
                    btn_loaditem.setVisibility(View.VISIBLE);
                    // Opening the item is blocked when the item no longer exists or its deleted
                    // flag is 1.
                    if (item == null || item.getDeleted() == 1) btn_loaditem.setEnabled(false);

                    // A loan that is still out (returned == 0) gets the return button, the status
                    // table and the live counter.
                    if (loan.getReturned() == 0)
                    {
                        Button btn_returnloan = (Button) findViewById(R.id.btn_returnloan);
                        btn_returnloan.setVisibility(View.VISIBLE);

                        TableLayout tbl_status = (TableLayout) findViewById(R.id.tbl_status);
                        tbl_status.setVisibility(View.VISIBLE);

                        RunProgressBar();
                    }
                    else
                    {
                        // A returned loan is read-only here: the return date can't be changed and
                        // the four alert checkboxes that save on change are disabled.
                        ImageButton btn_returndate = (ImageButton) findViewById(R.id.ibtn_returndate);
                        btn_returndate.setVisibility(View.GONE);

                        cb_light.setEnabled(false);
                        cb_vibrate.setEnabled(false);
                        cb_sound.setEnabled(false);
                        cb_sms.setEnabled(false);
                    }
                }
            } else if (extras.getInt("item", -1) > 0) {
                // Only the item id and name are filled in; the rest of the form stays empty for
                // the user.
                Item item = dbHandler.getItem(extras.getInt("item"));
                if (item != null) {
                    txt_item_id.setText(String.valueOf(item.getId()));
                    txt_item.setText(item.getName());
                }
            }
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Starts a background thread that refreshes the progress bar and countdown once per second
     * until runCounterThread is cleared. It then either exits silently (destroyed) or closes the
     * screen and reopens the calling list.
     */
    private void RunProgressBar() {
        // Both dates are read from the text views in the "yyyy-MM-dd HH:mm:ss" form that SaveLoan
        // and the date dialog write.
        final long ms_start = FormatDate(String.valueOf(txt_startdate.getText())).getTime();
        final long ms_return = FormatDate(String.valueOf(txt_returndate.getText())).getTime();
        // The full loan period in ms; the bar shows what share of it is left.
        final long ms_total = ms_return - ms_start;

        runCounterThread = true;

        Runnable counterRunnable = new Runnable() {
            public void run() {

                while (runCounterThread) {
                    final long leftMS = ms_return - new Date().getTime();
                    if (leftMS > 0) {
                        // Remaining share as a percentage, e.g. a 10-day loan (864,000,000 ms)
                        // with 2.5 days (216,000,000 ms) left gives 100 / 864,000,000 ×
                        // 216,000,000 = 25.
                        progressLoan = (hundred / ms_total) * leftMS;
                        handler.post(new Runnable() {
                            public void run() {
                                progressBar.setProgress((int) progressLoan);
                                txt_progress.setText(GetFormattedTimeSpan(leftMS));
                            }
                        });
                    } else {
                        // Once the return time has passed, the bar is pinned at 0 and the text
                        // turns red and shows how long the loan is overdue instead of the time
                        // left.
                        final long overMS = new Date().getTime() - ms_return;
                        handler.post(new Runnable() {
                            public void run() {
                                progressBar.setProgress(0);
                                txt_progress.setTextColor(Color.RED);
                                txt_progress.setText(GetFormattedTimeSpan(overMS));
                            }
                        });
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) { }
                }

                // If the activity was destroyed (for example by rotation), the thread ends without
                // finishing or restarting anything.
                if (destroyed) return;
                isactive = false;
                // The calling list is reopened before finishing, so it shows fresh data. If a new
                // return date was saved, the same intent is then restarted.
                CheckListReload();
                finish();

                if (recreateActivity)
                    startActivity(getIntent());
            }
        };
        new Thread(counterRunnable).start();
    }

    /**
     * destroyed is set before the loop flag is cleared, so when the thread sees the loop end it
     * already knows to return without closing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        runCounterThread = false;
    }

    /**
     * While the counter runs, Back only stops it and the thread then closes the screen and reopens
     * the list. Otherwise the normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (runCounterThread) {
            runCounterThread = false;
        } else {
            isactive = false;
            super.onBackPressed();
        }
    }

    /**
     * Same split as onBackPressed: a running counter does the closing itself, so doing it here as
     * well would close twice.
     */
    private void Finish() {
        if (runCounterThread) {
            runCounterThread = false;
        } else {
            isactive = false;
            CheckListReload();
            finish();
        }
    }

    /**
     * Nothing is started when the screen was opened from neither list.
     */
    private void CheckListReload() {
        if (from_my_items)
            startActivity(new Intent(this, MyItemsActivity.class));
        else if (from_my_loans)
            startActivity(new Intent(this, MyLoansActivity.class));
    }

    /**
     * Parses the stored date text; on a ParseException it returns null.
     */
    private Date FormatDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try {
            d = formatter.parse(date);
        } catch (ParseException e) { }

        return d;
    }

    /**
     * Splits a duration into days and h:m:s. For example 90,061,000 ms gives x = 90,061 s, seconds
     * 1, then 1,501 min, minutes 1, then 25 h, hours 1, days 1, so the result is str_Day + "
     * 01:01:01".
     */
    private static String GetFormattedTimeSpan(long ms) {
        long x = ms / 1000;
        long seconds = x % 60;
        x /= 60;
        long minutes = x % 60;
        x /= 60;
        long hours = x % 24;
        x /= 24;
        long days = x;

        String strDays = "";
        // One day uses the singular label alone; more days prefix the count to the plural label;
        // zero days leaves an empty prefix and a leading space.
        if (days > 1) strDays = days + str_Days;
        else if (days > 0) strDays = str_Day;

        return String.format("%s %02d:%02d:%02d", strDays, hours, minutes, seconds);
    }

    public void NewItem(View v) {
        startActivity(new Intent(this, NewItemActivity.class));
    }

    public void SelectItem(View v) {
        startActivity(new Intent(this, MyItemsActivity.class));
    }

    /**
     * Requires txt_item_id to hold a number; it is filled from the loaded loan in view mode, which
     * is the only mode where this button is shown.
     */
    public void LoadItem(View v) {
        Intent intent = new Intent(this, NewItemActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("id", Integer.parseInt(txt_item_id.getText().toString()));
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * One dialog layout serves both the date step and the time step. The buttons switch which
     * pickers and button rows are visible, and btn_setdatetime reads both pickers and writes the
     * return date.
     */
    public void LoadDatePicker(View v) {
        final View dialogView = View.inflate(this, R.layout.dialog_datetime, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // The dialog opens on the date step.
        dialogView.findViewById(R.id.timepicker).setVisibility(View.GONE);

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // Moves to the time step; setting 1 decides whether the time picker shows 24-hour mode.
        dialogView.findViewById(R.id.btn_settime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogView.findViewById(R.id.ll_time).setVisibility(View.GONE);
                dialogView.findViewById(R.id.datepicker).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_date).setVisibility(View.VISIBLE);
                TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timepicker);
                timePicker.setVisibility(View.VISIBLE);
                timePicker.setIs24HourView(Boolean.parseBoolean(dbHandler.getSetting(1).getValueString()));
            }
        });

        // Goes back from the time step to the date step without losing either picker's values.
        dialogView.findViewById(R.id.btn_setdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogView.findViewById(R.id.ll_time).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.datepicker).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.ll_date).setVisibility(View.GONE);
                dialogView.findViewById(R.id.timepicker).setVisibility(View.GONE);
            }
        });

        // Builds "yyyy-MM-dd HH:mm:ss" from both pickers and accepts it only if it lies after the
        // current time.
        dialogView.findViewById(R.id.btn_setdatetime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datepicker);
                TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timepicker);
                Calendar calendar = new GregorianCalendar(
                        datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                // Only hour and minute come from the picker, so the seconds are always "00".
                SimpleDateFormat mSDF = new SimpleDateFormat("HH:mm:ss");
                String time = mSDF.format(calendar.getTime());
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year =  datePicker.getYear();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // This Date constructor takes the year minus 1900 and a 0-based month, which
                // matches DatePicker's 0-based month.
                String formatedDate = sdf.format(new Date(year-1900, month, day));
                try {
                    String strDT = formatedDate + " " + time;
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date now = new Date();
                    // A past or present time is rejected with an error toast and the dialog still
                    // closes.
                    if (dt.parse(strDT).after(now)) {
                        txt_returndate.setText(strDT);
                        // For an existing loan the new date is saved at once, then clearing the
                        // loop flag makes the counter thread restart the screen with the updated
                        // date.
                        if (loan_id > 0) {
                            UpdateLoan();
                            recreateActivity = true;
                            runCounterThread = false;
                        }
                    } else {
                        Toast(R.string.msg_date_future, true);
                    }
                } catch (ParseException e) { }
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Checks item, contact name and return date in that order; only the first empty field gets an
     * error toast. Returns true when all three are filled.
     */
    private boolean CheckLoan() {
        boolean result = false;
        if (TextUtils.isEmpty(txt_item.getText())) {
            Toast(R.string.msg_loan_item, true);
        } else if (TextUtils.isEmpty(txt_name.getText())) {
            Toast(R.string.msg_loan_contact, true);
        } else if (TextUtils.isEmpty(txt_returndate.getText())) {
            Toast(R.string.msg_loan_returndate, true);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Creates a new loan from the form with today as its start date, stores it and passes -1 to
     * UpdateCredits. It then shows the ad if loaded, and otherwise closes through Finish.
     */
    public void SaveLoan(View v) {
        if (CheckLoan()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startdate = new Date();
            // The new id is the current loan count plus one; the start time is formatted in the
            // same pattern FormatDate parses.
            Loan loan = new Loan(
                    dbHandler.getLoanCount() + 1,
                    txt_name.getText().toString(),
                    txt_phone.getText().toString(),
                    txt_email.getText().toString(),
                    tbtn_loantype.isChecked() ? 0 : 1,
                    Integer.parseInt(txt_item_id.getText().toString()),
                    dateFormat.format(startdate),
                    txt_returndate.getText().toString(),
                    cb_light.isChecked() ? 1 : 0,
                    cb_vibrate.isChecked() ? 1 : 0,
                    cb_sound.isChecked() ? 1 : 0,
                    cb_email.isChecked() ? 1 : 0,
                    cb_sms.isChecked() ? 1 : 0,
                    cb_facebook.isChecked() ? 1 : 0,
                    cb_whatsapp.isChecked() ? 1 : 0,
                    0,
                    0);

            dbHandler.insertLoan(loan);
            dbHandler.UpdateCredits(-1);
            Toast(R.string.msg_loan_save, false);

            // When the ad is shown, Finish runs from its close handler instead.
            if (mInterstitialAd.isLoaded())
                mInterstitialAd.show();
            else
                Finish();
        }
    }

    /**
     * Rewrites the stored loan from the form, keeping loan_id and the displayed start date. It is
     * called by the alert checkboxes and by the date dialog, and only runs if CheckLoan passes.
     */
    public void UpdateLoan() {
        if (CheckLoan()) {
            Loan loan = new Loan(
                    loan_id,
                    txt_name.getText().toString(),
                    txt_phone.getText().toString(),
                    txt_email.getText().toString(),
                    tbtn_loantype.isChecked() ? 0 : 1,
                    Integer.parseInt(txt_item_id.getText().toString()),
                    txt_startdate.getText().toString(),
                    txt_returndate.getText().toString(),
                    cb_light.isChecked() ? 1 : 0,
                    cb_vibrate.isChecked() ? 1 : 0,
                    cb_sound.isChecked() ? 1 : 0,
                    cb_email.isChecked() ? 1 : 0,
                    cb_sms.isChecked() ? 1 : 0,
                    cb_facebook.isChecked() ? 1 : 0,
                    cb_whatsapp.isChecked() ? 1 : 0,
                    0,
                    0);

            dbHandler.updateLoan(loan);
            Toast(R.string.msg_loan_update, false);
        }
    }

    /**
     * Asks for confirmation and hands the dialog the runnable that marks the loan returned.
     */
    public void FinishLoan(View v) {
        DialogHandler dialog = new DialogHandler();
        dialog.Confirm(
                this,
                getResources().getString(R.string.dlg_loanreturned_title),
                getResources().getString(R.string.dlg_loanreturned_message),
                getResources().getString(R.string.dlg_no),
                getResources().getString(R.string.dlg_yes),
                FinishLoan());
    }

    /**
     * Returns the action run on confirmation. It reloads the loan by the intent's "id" extra,
     * passes it to returnLoan, then shows the ad or calls Finish like SaveLoan.
     */
    public Runnable FinishLoan()
    {
        return new Runnable(){
            public void run(){
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    Loan loan = dbHandler.getLoan(extras.getInt("id"));
                    if (loan != null) {
                        dbHandler.returnLoan(loan);
                        Toast(R.string.msg_loan_returned, false);
                        if (mInterstitialAd.isLoaded())
                            mInterstitialAd.show();
                        else
                            Finish();
                    }
                }
            }
        };
    }

    public void CancelLoan(View v) {
        Finish();
    }

    /**
     * On Android 6.0 and later without READ_CONTACTS, it requests the permission and returns
     * without opening the picker; a later tap opens it once the permission is granted.
     */
    public void LoadContacts(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadContactsPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
                        REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
        }

        // The picked contact comes back through onActivityResult with request code PICK_CONTACT.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
    }

    /**
     * Fills name, phone and email from the contact chosen in the picker; other request codes and
     * cancelled picks change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    // Any exception, such as a contact with no phone row, is swallowed, and fields
                    // already set stay as they are.
                    try {
                        Uri contactData = data.getData();
                        // The contact id is the last segment of the returned contact Uri and
                        // selects that contact's phone and email rows.
                        String id = contactData.getLastPathSegment();
                        Cursor cursorPhone = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                new String[]{id}, null);

                        // Only the first phone row is used; both the number and the display name
                        // come from it.
                        cursorPhone.moveToFirst();
                        String str_number = cursorPhone.getString(cursorPhone.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        txt_phone.setText(str_number);
                        String str_name = cursorPhone.getString(cursorPhone.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        txt_name.setText(str_name);
                        cursorPhone.close();

                        Cursor cursorEmail = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                                new String[]{id}, null);

                        // Email is optional; a contact without one leaves the email field
                        // empty.
                        txt_email.setText("");
                        // Only the first email address is taken when the contact has several.
                        if (cursorEmail.moveToFirst()) {
                            String str_email = cursorEmail.getString(cursorEmail.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS));
                            txt_email.setText(str_email);
                        }
                        cursorEmail.close();
                    } catch (Exception e) { }
                }
                break;
        }
    }

    /**
     * Shows a custom toast from a string resource: red layout and long duration for errors, blue
     * and short otherwise.
     */
    public void Toast(int msgId, boolean error) {
        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View toastView = inflater.inflate(error ? R.layout.toast_red : R.layout.toast_blue, null);
        TextView txt_toast = (TextView) toastView.findViewById(R.id.txt_toast);
        txt_toast.setText(getResources().getString(msgId));
        Toast toast = new Toast(context);
        toast.setView(toastView);
        // Placed at the bottom centre, lifted 175 px from the edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 175);
        toast.setDuration(error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
