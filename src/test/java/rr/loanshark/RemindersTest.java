/*
 * Checks the reminder path: LoanSharkService posting notifications for overdue open loans, the
 * boot broadcast starting that service, and NotificationActivity, the overdue screen that a
 * notification opens. Loans come from a local loan() helper in which one flags value drives the
 * notification's sound and vibration, while dates come from LoansTest's helpers. Credits are read
 * from setting 11, which starts at 10 here and drops by one for each SMS, email, call or extension
 * made from the overdue screen.
 */
package rr.loanshark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rr.loanshark.TestSupport.classOf;
import static rr.loanshark.TestSupport.clickButton;
import static rr.loanshark.TestSupport.idle;
import static rr.loanshark.TestSupport.toastText;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The reminder service, the boot receiver and the overdue screen. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Used for the database, the notification manager, broadcasts and permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHandler db;

    @Before
    public void setUp() {
        NewLoanActivity.isactive = false;
        db = new DatabaseHandler(app);
        db.insertItem(new Item(1, "Tent", "", "Good", "", "", "", "", 0));
    }

    private static Loan loan(int id, int type, String phoneAndEmail, String returnDate, int flags,
                             int returned) {
        // An empty phoneAndEmail also empties the email, giving a contact who cannot be reached;
        // flags 1 gives the notification sound and vibration, and 0 leaves both off.
        return new Loan(id, "Bob", phoneAndEmail, phoneAndEmail.isEmpty() ? "" : "bob@example.org",
                type, 1, LoansTest.inHours(-48), returnDate, flags, flags, flags, 0, 0, 0, 0,
                returned, 0);
    }

    /**
     * Opens the overdue screen with an id extra, the same form as the notification's tap intent.
     */
    private NotificationActivity overdue(int id) {
        return Robolectric.buildActivity(NotificationActivity.class,
                new Intent().putExtra("id", id)).setup().get();
    }

    private int credits() {
        return db.getSetting(11).getValueInteger();
    }

    @Test
    public void serviceNotifiesEachOverdueOpenLoanWithItsAlerts() throws InterruptedException {
        // Only loans 1 and 2 should notify: 3 is returned and 4 is due in two hours.
        db.insertLoan(loan(1, 1, "555", LoansTest.inHours(-1), 1, 0));
        db.insertLoan(loan(2, 0, "555", LoansTest.inHours(-1), 0, 0));
        db.insertLoan(loan(3, 1, "555", LoansTest.inHours(-1), 1, 1));
        db.insertLoan(loan(4, 1, "555", LoansTest.inHours(2), 1, 0));
        // Setting 10 is the sound choice that SettingsTest's spinner saves; with 1, loan 1's
        // notification carries a sound URI.
        db.updateSetting(10, 1);

        Robolectric.setupService(LoanSharkService.class);
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The service checks on its own Timer thread, so the test polls up to 60 times at 50 ms
        // each (about 3 s) until two notifications exist.
        for (int i = 0; i < 60 && notifications.size() < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(2, notifications.size());
        // Notifications are keyed by loan id, which is why loan 3 has none and loan 1 is fetched
        // with id 1.
        assertNull(notifications.getNotification(3));

        Notification lent = notifications.getNotification(1);
        assertEquals("Tent " + app.getString(R.string.ntf_item_returned),
                lent.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.ntf_item_to) + " Bob",
                lent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("android.resource://rr.loanshark/2131099648"), lent.sound);
        assertEquals(0xFFFF00FF, lent.ledARGB);
        assertArrayEquals(new long[]{0, 1000, 1000, 1000, 1000}, lent.vibrate);
        // Tapping the notification opens the overdue screen for that loan.
        Intent tap = shadowOf(lent.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class, classOf(tap));
        assertEquals(1, tap.getIntExtra("id", -1));

        Notification borrowed = notifications.getNotification(2);
        assertEquals(app.getString(R.string.ntf_item_from) + " Bob",
                borrowed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Loan 2 has flags 0, so it gets neither sound nor vibration, even with setting 10 at 1.
        assertNull(borrowed.sound);
        assertNull(borrowed.vibrate);
    }

    @Test
    public void stoppingTheServiceEndsItsChecks() {
        // create followed by destroy runs the whole service lifecycle once; timer is reachable
        // from the test.
        LoanSharkService service = Robolectric.buildService(LoanSharkService.class).create().destroy().get();
        // A cancelled Timer refuses new work, so no check of the stopped service runs again.
        assertThrows(IllegalStateException.class, () -> service.timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the broadcast reach the boot receiver before the started service is read.
        idle();
        assertEquals(LoanSharkService.class, classOf(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void overdueScreenContactsTheOtherPartyForACreditEach() {
        db.insertLoan(loan(1, 1, "555", LoansTest.inHours(-1), 0, 0));
        db.insertLoan(loan(2, 0, "", LoansTest.inHours(-1), 0, 0));
        // An id with no loan closes the screen at once.
        assertTrue(overdue(9).isFinishing());

        NotificationActivity noContact = overdue(2);
        // Loan 2 has no phone and no email, so all three contact buttons are off.
        assertFalse(noContact.findViewById(R.id.btn_sendsms).isEnabled());
        assertFalse(noContact.findViewById(R.id.btn_call).isEnabled());
        assertFalse(noContact.findViewById(R.id.btn_sendemail).isEnabled());
        // The expiry text fills three placeholders, and type 0 puts the "from" label into
        // [LOAN_TYPE].
        assertEquals(app.getString(R.string.msg_loan_expired).replace("[ITEM_NAME]", "Tent")
                        .replace("[LOAN_TYPE]", app.getString(R.string.lbl_from)).replace("[CONTACT_NAME]", "Bob"),
                ((TextView) noContact.findViewById(R.id.txt_loan_expired)).getText().toString());

        NotificationActivity screen = overdue(1);
        // Without SEND_SMS the click only asks for the permission, so nothing is sent and no
        // credit is taken.
        screen.findViewById(R.id.btn_sendsms).performClick();
        assertEquals(Manifest.permission.SEND_SMS,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(10, credits());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        screen.findViewById(R.id.btn_sendsms).performClick();
        assertEquals("555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // A type 1 loan uses the SMS text in setting 3, with the name and item filled in.
        assertEquals(db.getSetting(3).getValueString().replace("[CONTACT_NAME]", "Bob").replace("[ITEM_NAME]", "Tent"),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(app.getString(R.string.msg_sms_sent), toastText());
        assertEquals(9, credits());

        // Clears earlier starts so that the next one is the email chooser.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.btn_sendemail).performClick();
        // The email goes out through a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"bob@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(8, credits());

        screen.findViewById(R.id.btn_call).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        // Calls dial straight away with ACTION_CALL instead of opening a dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:555"), call.getData());
        assertEquals(7, credits());
    }

    @Test
    public void overdueScreenExtendsViewsOrLeavesTheLoan() {
        db.insertLoan(loan(1, 1, "555", LoansTest.inHours(-1), 0, 0));
        NotificationActivity screen = overdue(1);
        // Extending reuses the date-time dialog; a past date keeps the dialog open and costs
        // nothing.
        clickButton(screen, R.string.btn_extend);
        Dialog dialog = LoansTest.pickDateTime(LoansTest.inDays(-1), true);
        assertEquals(app.getString(R.string.msg_date_future), toastText());
        assertTrue(dialog.isShowing());
        assertEquals(10, credits());

        String before = db.getLoan(1).getLoan_returndate();
        // Picks again on the still-open dialog. Four days ahead is later than 71 hours from now,
        // and the extension costs one credit.
        LoansTest.pickDateTime(LoansTest.inDays(4), true);
        assertTrue(db.getLoan(1).getLoan_returndate().compareTo(LoansTest.inHours(71)) > 0);
        assertFalse(db.getLoan(1).getLoan_returndate().equals(before));
        assertEquals(9, credits());
        assertEquals(app.getString(R.string.msg_loan_extended), toastText());
        // After extending, the screen goes home with CLEAR_TOP and closes.
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class, classOf(home));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        screen = overdue(1);
        // View loan starts the loan screen and then the home screen, in that order, before
        // finishing.
        clickButton(screen, R.string.btn_viewloan);
        Intent loan = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewLoanActivity.class, classOf(loan));
        assertEquals(1, loan.getIntExtra("id", -1));
        assertEquals(MainActivity.class, classOf(shadowOf(screen).getNextStartedActivity()));
        assertTrue(screen.isFinishing());

        screen = overdue(1);
        // Do nothing only closes the screen and starts nothing.
        clickButton(screen, R.string.btn_donothing);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
