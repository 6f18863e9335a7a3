/*
 * Shows an expired-loan alert for the loan whose id arrives in the intent extras, and lets the
 * user contact the loan's contact, extend the return date, open the loan or dismiss the alert.
 * onCreate loads the loan and its item from DatabaseHandler into fields that the button handlers
 * later read, fills in the alert text and disables contact buttons that lack a phone or email.
 * SMS, email, call and a successful extension each deduct one credit through UpdateCredits(-1),
 * and only after the action has started without an exception. Message texts come from stored
 * settings templates with [CONTACT_NAME] and [ITEM_NAME] placeholders.
 */
package rr.loanshark;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NotificationActivity extends AppCompatActivity {
    DatabaseHandler dbHandler;
    /**
     * Set once in onCreate and shared by every button handler; item is the record named by
     * loan.getLoan_item().
     */
    private Loan loan;
    private Item item;

    /**
     * Request code passed with the SMS permission request.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        dbHandler = new DatabaseHandler(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id extra makes getInt return 0; if getLoan returns null the screen closes
            // at once, before any view reads loan.
            loan = dbHandler.getLoan(extras.getInt("id"));
            if (loan == null) {
                finish();
                return;
            }
            item = dbHandler.getItem(loan.getLoan_item());

            //set up ui elements
            Button btn_sendsms = (Button) findViewById(R.id.btn_sendsms);
            Button btn_sendemail = (Button) findViewById(R.id.btn_sendemail);
            Button btn_call = (Button) findViewById(R.id.btn_call);

            //build loan expired message
            TextView txt_loan_expired = (TextView) findViewById(R.id.txt_loan_expired);
            String msg_loan_expired = String.valueOf(getResources().getText(R.string.msg_loan_expired));
            // Example: with item name Drill and loan type 0, [ITEM_NAME] becomes Drill and
            // [LOAN_TYPE] becomes the lbl_from text; any other type uses lbl_to.
            msg_loan_expired = msg_loan_expired.replace("[ITEM_NAME]", item.getName())
                    .replace("[LOAN_TYPE]", loan.getLoan_type() == 0
                            ? String.valueOf(getResources().getText(R.string.lbl_from))
                            : String.valueOf(getResources().getText(R.string.lbl_to)))
                    .replace("[CONTACT_NAME]", loan.getName());
            txt_loan_expired.setText(msg_loan_expired);

            //disable buttons whose contact data is missing
            if(loan.getPhone().isEmpty()) {
                btn_sendsms.setEnabled(false);
                btn_call.setEnabled(false);
            }
            if(loan.getEmail().isEmpty()) {
                btn_sendemail.setEnabled(false);
            }
        }
    }

    //method for send sms button press
    public void SendSMS(View v) {
        try {
            //check for sms permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasSendSmsPermission = checkSelfPermission(Manifest.permission.SEND_SMS);
                if (hasSendSmsPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.SEND_SMS}, REQUEST_CODE_ASK_PERMISSIONS);
                    return;
                }
            }

            //build sms body
            String msg = loan.getLoan_type() == 0 ? dbHandler.getSetting(4).getValueString() : dbHandler.getSetting(3).getValueString();
            msg = msg.replace("[CONTACT_NAME]", loan.getName())
                    .replace("[ITEM_NAME]", item.getName());

            //send sms
            SmsManager sms = SmsManager.getDefault();
            // No sent or delivery intents are passed, so reaching the next line only means the
            // call did not throw; any exception shows the red error toast and skips the credit
            // deduction.
            sms.sendTextMessage(loan.getPhone(), null, msg, null, null);
            dbHandler.UpdateCredits(-1);
            Toast(R.string.msg_sms_sent, false);
        } catch (Exception ex) {
            Toast(R.string.msg_sms_error, true);
        }
    }

    //method for send email button press
    public void SendEmail(View v) {
        try {
            //build email subject
            String subject = dbHandler.getSetting(6).getValueString();
            subject = subject.replace("[ITEM_NAME]", item.getName());
            //build email body
            String body = loan.getLoan_type() == 0 ? dbHandler.getSetting(8).getValueString() : dbHandler.getSetting(7).getValueString();
            body = body.replace("[CONTACT_NAME]", loan.getName())
                        .replace("[ITEM_NAME]", item.getName());
            //create new email
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {loan.getEmail()});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            // The credit is charged once the chooser starts, whether or not the user goes on to
            // send; if startActivity throws ActivityNotFoundException, no credit is taken and an
            // error toast shows.
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.btn_sendemail)));

            dbHandler.UpdateCredits(-1);
        } catch (ActivityNotFoundException ex) {
            Toast(R.string.msg_no_email_accounts, true);
        }
    }

    //method for call button press
    public void Call(View v) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL dials immediately and needs the CALL_PHONE permission; without it
            // startActivity throws SecurityException, caught below, so no credit is taken.
            callIntent.setData(Uri.parse("tel:" + loan.getPhone()));
            startActivity(callIntent);

            dbHandler.UpdateCredits(-1);
        } catch (SecurityException ex) {
            Toast(R.string.msg_call_error, true);
        }
    }

    //method for extending loan button press
    public void Extend(View v) {
        // Uses the date-time dialog in date-first mode: the time picker starts hidden, and
        // btn_settime and btn_setdate swap which picker and which section button is visible.
        final View dialogView = View.inflate(this, R.layout.dialog_datetime, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        dialogView.findViewById(R.id.timepicker).setVisibility(View.GONE);

        //cancel button is clicked
        (dialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        //set time button is clicked
        (dialogView.findViewById(R.id.btn_settime)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogView.findViewById(R.id.ll_time).setVisibility(View.GONE);
                dialogView.findViewById(R.id.datepicker).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_date).setVisibility(View.VISIBLE);

                TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timepicker);
                timePicker.setVisibility(View.VISIBLE);
                // The 24-hour display follows setting 1, which SettingsActivity stores as the
                // string true or false.
                timePicker.setIs24HourView(Boolean.parseBoolean(dbHandler.getSetting(1).getValueString()));
            }
        });

        //set date button is clicked
        (dialogView.findViewById(R.id.btn_setdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogView.findViewById(R.id.ll_time).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.datepicker).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.ll_date).setVisibility(View.GONE);
                dialogView.findViewById(R.id.timepicker).setVisibility(View.GONE);
            }
        });

        //set date/time button is clicked
        (dialogView.findViewById(R.id.btn_setdatetime)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get selected time-date
                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datepicker);
                TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timepicker);
                // Seconds are always zero because only hour and minute are given; hour 14 and
                // minute 5 format as 14:05:00. getCurrentHour is 0 to 23 whatever the display
                // mode.
                Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                SimpleDateFormat mSDF = new SimpleDateFormat("HH:mm:ss");
                String time = mSDF.format(calendar.getTime());

                //get date
                int day = datePicker.getDayOfMonth();
                int month =datePicker.getMonth();
                int year =datePicker.getYear();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // DatePicker months are zero-based as Date expects, and this constructor takes the
                // year minus 1900; month 0 prints as 01.
                String formatedDate = sdf.format(new Date(year-1900,month,day));

                //update loan in db
                try {
                    String strDT = formatedDate + " " + time;
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The combined string is parsed back so the chosen instant can be compared
                    // with now; a time earlier than now, even on today's date, keeps the dialog
                    // open and shows an error toast.
                    if(dt.parse(strDT).after(new Date())) {
                        // The return date is saved in the same yyyy-MM-dd HH:mm:ss text form, and
                        // only then is one credit charged.
                        loan.setLoan_returndate(strDT);
                        dbHandler.updateLoan(loan);

                        dbHandler.UpdateCredits(-1);
                        alertDialog.dismiss();
                        Toast(R.string.msg_loan_extended, false);

                        //go back to menu
                        Intent mainIntent = new Intent(NotificationActivity.this, MainActivity.class);
                        // CLEAR_TOP returns to an existing MainActivity by closing the activities
                        // above it, and this screen then finishes.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        finish();
                    } else {
                        Toast(R.string.msg_date_future, true);
                    }
                } catch (ParseException e) {}
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    //method for view loan button press
    public void ViewLoan(View v) {
        // MainActivity starts first with CLEAR_TOP so that NewLoanActivity, opened next with this
        // loan's id, sits above it on the stack.
        Intent mainIntent = new Intent(NotificationActivity.this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);

        Intent loanIntent = new Intent(NotificationActivity.this, NewLoanActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("id", loan.getId());
        loanIntent.putExtras(extras);
        startActivity(loanIntent);
        finish();
    }

    //method for do nothing button press
    public void DoNothing(View v) {
        // Closes the alert without changing the loan or the credits.
        finish();
    }

    /**
     * Shows a custom toast near the bottom: errors use the red layout and long duration, others
     * the blue layout and short duration; the y offset of 175 is in pixels.
     */
    public void Toast(int msgId, boolean error) {
        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View toastView = inflater.inflate(error ? R.layout.toast_red : R.layout.toast_blue, null);

        TextView txt_toast = (TextView) toastView.findViewById(R.id.txt_toast);
        txt_toast.setText(getResources().getString(msgId));

        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 175);
        toast.setDuration(error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
