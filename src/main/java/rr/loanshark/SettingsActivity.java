/*
 * Edits the app's stored settings through DatabaseHandler by numeric id: 1 and 2 are toggles kept
 * as true/false strings, 9 is the monitor delay from a seek bar, 10 is the notification sound
 * spinner position, 3 and 4 are the SMS templates, and 6 to 8 are the email subject and templates.
 * onCreate loads the current values into the widgets, and SaveSettings writes the toggles, delay
 * and sound back, restarts LoanSharkService when the delay changed, and closes. The template
 * dialogs save on their own, apart from SaveSettings, and reject templates missing [CONTACT_NAME]
 * or [ITEM_NAME].
 */
package rr.loanshark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class SettingsActivity extends AppCompatActivity {
    DatabaseHandler dbHandler;
    /**
     * Kept as fields because SaveSettings reads these widgets long after onCreate.
     */
    ToggleButton tbtn_24hours_mode, tbtn_sms_autosend;
    TextView txt_monitor_delay;
    SeekBar sb_monitor_delay;
    Spinner spi_notification_sound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        dbHandler = new DatabaseHandler(getApplicationContext());

        tbtn_24hours_mode = (ToggleButton) findViewById(R.id.tbtn_24hours_mode);
        tbtn_24hours_mode.setChecked(Boolean.parseBoolean(dbHandler.getSetting(1).getValueString()));
        tbtn_sms_autosend = (ToggleButton) findViewById(R.id.tbtn_sms_autosend);
        tbtn_sms_autosend.setChecked(Boolean.parseBoolean(dbHandler.getSetting(2).getValueString()));

        //get monitor delay setting
        int service_monitor_delay = dbHandler.getSetting(9).getValueInteger();

        //get reference to monitor delay text view
        txt_monitor_delay = (TextView) findViewById(R.id.txt_monitor_delay);

        //get reference to seek bar control
        sb_monitor_delay = (SeekBar) findViewById(R.id.sb_monitor_delay);

        //set seek bar progress based on monitor delay setting
        sb_monitor_delay.setProgress(service_monitor_delay);

        //set text view text based on monitor delay setting
        txt_monitor_delay.setText(String.valueOf(service_monitor_delay));

        //add listener to seek bar to update text view text based on seek bar progress
        sb_monitor_delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                //minimum progress = 1, for the slider as well as the label
                if(progress < 1) {
                    progress = 1;
                    sb.setProgress(progress);
                }
                txt_monitor_delay.setText(String.valueOf(progress));
            }

            public void onStartTrackingTouch(SeekBar sb) {
            }

            public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        //get reference to spinner
        spi_notification_sound = (Spinner) findViewById(R.id.spi_notification_sound);

        //set selection based on stored position
        spi_notification_sound.setSelection(dbHandler.getSetting(10).getValueInteger());
    }

    //method for cancel settings button press
    public void CancelSettings(View v) {
        // Leaves without writing the toggles, delay or sound; template edits already saved from
        // the dialogs stay saved.
        finish();
    }

    //method for save settings button press
    public void SaveSettings(View v) {
        //update 24 hour mode setting
        dbHandler.updateSetting(1, String.valueOf(tbtn_24hours_mode.isChecked()));
        //update auto-send SMS setting
        dbHandler.updateSetting(2, String.valueOf(tbtn_sms_autosend.isChecked()));
        //if monitor delay setting changed, update service
        if (dbHandler.getSetting(9).getValueInteger() != sb_monitor_delay.getProgress()) {
            //update monitor delay setting
            dbHandler.updateSetting(9, Integer.valueOf(sb_monitor_delay.getProgress()));
            //restart service
            try {
                // Stops the service and starts it again once the new delay is stored; any
                // exception from this is ignored, so saving continues and the activity still
                // closes.
                Intent stopLoanSharkService = new Intent(this, LoanSharkService.class);
                stopService(stopLoanSharkService);
                Intent startLoanSharkService = new Intent(this, LoanSharkService.class);
                startService(startLoanSharkService);
            } catch (Exception ex) {
            }
        }
        //update notification sound setting
        dbHandler.updateSetting(10, Integer.valueOf(spi_notification_sound.getSelectedItemPosition()));
        //display success message
        Toast(R.string.msg_settings_saved, false);
        //close settings window
        finish();
    }

    /**
     * Edits the SMS templates: setting 3 for loan types other than 0 and setting 4 for type 0,
     * matching NotificationActivity.SendSMS.
     */
    public void EditSMS(View v) {
        final View dialogView = View.inflate(this, R.layout.dialog_sms, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final EditText txt_sms_loanto = (EditText) dialogView.findViewById(R.id.txt_sms_loanto);
        txt_sms_loanto.setText(dbHandler.getSetting(3).getValueString());
        final EditText txt_sms_loanfrom = (EditText) dialogView.findViewById(R.id.txt_sms_loanfrom);
        txt_sms_loanfrom.setText(dbHandler.getSetting(4).getValueString());

        //cancel button is clicked
        (dialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        //save button is clicked
        (dialogView.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //update SMS settings in db
                String sms_loanto = txt_sms_loanto.getText().toString();
                // Both placeholders are required because SendSMS substitutes them, and a failing
                // template keeps the dialog open. Setting 3 is written before setting 4 is
                // checked, so a bad second template leaves the first one already saved.
                if(sms_loanto.contains("[CONTACT_NAME]") && sms_loanto.contains("[ITEM_NAME]")) {
                    dbHandler.updateSetting(3, sms_loanto);
                } else {
                    Toast(R.string.msg_text_error, true);
                    return;
                }
                String sms_loanfrom = txt_sms_loanfrom.getText().toString();
                if(sms_loanfrom.contains("[CONTACT_NAME]") && sms_loanfrom.contains("[ITEM_NAME]")) {
                    dbHandler.updateSetting(4, sms_loanfrom);
                } else {
                    Toast(R.string.msg_text_error, true);
                    return;
                }
                Toast(R.string.msg_sms_update, false);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Same flow as EditSMS for the email subject (6) and bodies (7 for loan types other than 0, 8
     * for type 0).
     */
    public void EditEmail(View v) {
        final View dialogView = View.inflate(this, R.layout.dialog_email, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final EditText txt_email_subject = (EditText) dialogView.findViewById(R.id.txt_email_subject);
        txt_email_subject.setText(dbHandler.getSetting(6).getValueString());
        final EditText txt_email_loanto = (EditText) dialogView.findViewById(R.id.txt_email_loanto);
        txt_email_loanto.setText(dbHandler.getSetting(7).getValueString());
        final EditText txt_email_loanfrom = (EditText) dialogView.findViewById(R.id.txt_email_loanfrom);
        txt_email_loanfrom.setText(dbHandler.getSetting(8).getValueString());

        //cancel button is clicked
        (dialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        //save button is clicked
        (dialogView.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //update email settings in db
                String subject = txt_email_subject.getText().toString();
                // The subject needs no placeholder; an empty one is skipped and keeps the stored
                // subject, and a non-empty one is saved even if a body check later fails.
                if(!subject.isEmpty()) dbHandler.updateSetting(6, subject);
                String email_loanto = txt_email_loanto.getText().toString();
                if(email_loanto.contains("[CONTACT_NAME]") && email_loanto.contains("[ITEM_NAME]")) {
                    dbHandler.updateSetting(7, email_loanto);
                } else {
                    Toast(R.string.msg_text_error, true);
                    return;
                }
                String email_loanfrom = txt_email_loanfrom.getText().toString();
                if(email_loanfrom.contains("[CONTACT_NAME]") && email_loanfrom.contains("[ITEM_NAME]")) {
                    dbHandler.updateSetting(8, email_loanfrom);
                } else {
                    Toast(R.string.msg_text_error, true);
                    return;
                }
                Toast(R.string.msg_email_update, false);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    //method to show custom toast message
    public void Toast(int msgId, boolean error) {
        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        // Errors use the red layout and long duration, others the blue layout and short duration,
        // offset 175 pixels up from the bottom.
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
