/*
 * Exercises SettingsActivity opened from the home screen, its SMS and email template dialogs, and
 * the two places the saved values are read: the new-loan screen and the overdue screen. The tests
 * tie widgets to setting ids: 1 is 24-hour mode, 2 is SMS auto-send, 9 is the monitor delay, 10 is
 * the notification sound, 3 and 4 are the SMS texts, and 6 to 8 are the email subject and texts.
 * setUp stores item 1 and an overdue type 1 loan to Bob as loan 1, which overdueScreen opens.
 */
package rr.loanshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rr.loanshark.TestSupport.classOf;
import static rr.loanshark.TestSupport.clickButton;
import static rr.loanshark.TestSupport.toastText;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, its SMS and email template dialogs, and where the settings take effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private DatabaseHandler db;

    @Before
    public void setUp() {
        NewLoanActivity.isactive = false;
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.insertItem(new Item(1, "Tent", "", "Good", "", "", "", "", 0));
        db.insertLoan(LoansTest.loan(1, 1, LoansTest.inHours(-1), 0));
    }

    /**
     * Opens settings through the home screen's button, so the intent under test is the app's own.
     */
    private SettingsActivity openFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static NotificationActivity overdueScreen() {
        return Robolectric.buildActivity(NotificationActivity.class,
                new Intent().putExtra("id", 1)).setup().get();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheStoredValuesAndSaveOrCancel() {
        // Stores the values the screen must show on open: 24-hour mode off and sound choice 1.
        db.updateSetting(1, "false");
        db.updateSetting(10, 1);
        SettingsActivity settings = openFromHome();
        ToggleButton hours24 = (ToggleButton) settings.findViewById(R.id.tbtn_24hours_mode);
        ToggleButton smsAuto = (ToggleButton) settings.findViewById(R.id.tbtn_sms_autosend);
        SeekBar delay = (SeekBar) settings.findViewById(R.id.sb_monitor_delay);
        TextView delayLabel = (TextView) settings.findViewById(R.id.txt_monitor_delay);
        Spinner sound = (Spinner) settings.findViewById(R.id.spi_notification_sound);
        assertFalse(hours24.isChecked());
        assertFalse(smsAuto.isChecked());
        assertEquals(5, delay.getProgress());
        assertEquals("5", delayLabel.getText().toString());
        // The sound spinner offers two entries, and setting 10 picks the position.
        assertEquals(1, sound.getSelectedItemPosition());
        assertEquals(2, sound.getCount());

        delay.setProgress(0);
        // The label is not the raw progress: progress 0 is labelled 1, while progress 5 was
        // labelled 5.
        assertEquals("1", delayLabel.getText().toString());
        hours24.setChecked(true);
        clickButton(settings, R.string.btn_cancel);
        // Cancel discards the toggle, so setting 1 keeps "false".
        assertEquals("false", db.getSetting(1).getValueString());
        assertTrue(settings.isFinishing());

        settings = openFromHome();
        ((ToggleButton) settings.findViewById(R.id.tbtn_sms_autosend)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.sb_monitor_delay)).setProgress(12);
        ((Spinner) settings.findViewById(R.id.spi_notification_sound)).setSelection(0);
        clickButton(settings, R.string.btn_save);
        // Only the widgets touched this time change; setting 1 stays "false" because its toggle
        // was left alone.
        assertEquals("false", db.getSetting(1).getValueString());
        assertEquals("true", db.getSetting(2).getValueString());
        assertEquals(12, (int) db.getSetting(9).getValueInteger());
        assertEquals(0, (int) db.getSetting(10).getValueInteger());
        // Saving restarts the reminder service, first stopping it and then starting it.
        assertEquals(LoanSharkService.class, classOf(shadowOf(settings).getNextStoppedService()));
        assertEquals(LoanSharkService.class, classOf(shadowOf(settings).getNextStartedService()));
        assertEquals(settings.getString(R.string.msg_settings_saved), toastText());
        assertTrue(settings.isFinishing());

        settings = openFromHome();
        clickButton(settings, R.string.btn_save);
        // With nothing changed, saving stops no service.
        assertNull(shadowOf(settings).getNextStoppedService());

        // The stored values take effect on the loan screen.
        NewLoanActivity loan = Robolectric.buildActivity(NewLoanActivity.class).setup().get();
        // SMS auto-send saved as true shows the SMS box on a new loan.
        assertEquals(View.VISIBLE, loan.findViewById(R.id.cb_sms).getVisibility());
        loan.findViewById(R.id.ibtn_returndate).performClick();
        Dialog dateDialog = ShadowDialog.getLatestDialog();
        dateDialog.findViewById(R.id.btn_settime).performClick();
        // Setting 1 is "false", so the return-date picker is in 12-hour mode.
        assertFalse(((TimePicker) dateDialog.findViewById(R.id.timepicker)).is24HourView());
    }

    @Test
    public void smsTextsNeedBothPlaceholdersAndReachTheOverdueScreen() {
        SettingsActivity settings = openFromHome();
        clickButton(settings, R.string.btn_editsms);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(db.getSetting(3).getValueString(), text(dialog, R.id.txt_sms_loanto));
        assertEquals(db.getSetting(4).getValueString(), text(dialog, R.id.txt_sms_loanfrom));

        type(dialog, R.id.txt_sms_loanfrom, "Hello [CONTACT_NAME]");
        dialog.findViewById(R.id.btn_save).performClick();
        // Each SMS text must contain both placeholders; the loan-from text lacks [ITEM_NAME], so
        // the dialog stays open.
        assertEquals(settings.getString(R.string.msg_text_error), toastText());
        assertTrue(dialog.isShowing());

        type(dialog, R.id.txt_sms_loanto, "[CONTACT_NAME], bring back the [ITEM_NAME]!");
        type(dialog, R.id.txt_sms_loanfrom, "[CONTACT_NAME], your [ITEM_NAME] comes back.");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.msg_sms_update), toastText());
        assertFalse(dialog.isShowing());
        assertEquals("[CONTACT_NAME], your [ITEM_NAME] comes back.", db.getSetting(4).getValueString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        overdueScreen().findViewById(R.id.btn_sendsms).performClick();
        // Loan 1 is type 1, so the overdue screen sends the loan-to text with Bob and Tent filled
        // in.
        assertEquals("Bob, bring back the Tent!",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void emailTextsKeepTheSubjectWhenEmptyAndReachTheOverdueScreen() {
        SettingsActivity settings = openFromHome();
        clickButton(settings, R.string.btn_editemail);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String subject = db.getSetting(6).getValueString();
        assertEquals(subject, text(dialog, R.id.txt_email_subject));
        assertEquals(db.getSetting(7).getValueString(), text(dialog, R.id.txt_email_loanto));
        assertEquals(db.getSetting(8).getValueString(), text(dialog, R.id.txt_email_loanfrom));

        // An empty subject is allowed and leaves setting 6 as it was; the first save fails only
        // because the loan-to text lacks [CONTACT_NAME].
        type(dialog, R.id.txt_email_subject, "");
        type(dialog, R.id.txt_email_loanto, "[ITEM_NAME] please");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.msg_text_error), toastText());
        assertTrue(dialog.isShowing());

        type(dialog, R.id.txt_email_loanto, "[CONTACT_NAME]: [ITEM_NAME] please");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.msg_email_update), toastText());
        assertFalse(dialog.isShowing());
        assertEquals(subject, db.getSetting(6).getValueString());

        NotificationActivity overdue = overdueScreen();
        overdue.findViewById(R.id.btn_sendemail).performClick();
        Intent email = shadowOf(overdue).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject has only [ITEM_NAME] replaced, while the body is the loan-to text with both
        // names filled in.
        assertEquals(subject.replace("[ITEM_NAME]", "Tent"), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bob: Tent please", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
