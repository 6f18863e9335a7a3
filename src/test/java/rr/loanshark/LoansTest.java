/*
 * Drives the loan screens through Robolectric against a real DatabaseHandler on the test
 * application. Each test seeds item 1 and some loans, builds NewLoanActivity or MyLoansActivity,
 * clicks their views, and then checks both the widgets and the stored rows. NewLoanActivity keeps
 * its text fields and its isactive flag as statics, so setUp resets the flag and the tests read
 * and write the fields directly. The static helpers inHours, inDays, loan and pickDateTime are
 * also called from RemindersTest and SettingsTest, so those files share their signatures and the
 * date format. A real 1300 ms sleep followed by idle lets the screen's repeating time-left update
 * run before its output is read.
 */
package rr.loanshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rr.loanshark.TestSupport.classOf;
import static rr.loanshark.TestSupport.clickButton;
import static rr.loanshark.TestSupport.idle;
import static rr.loanshark.TestSupport.toastText;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** New loans, viewing, changing and returning a loan, and the My loans list. */
@RunWith(RobolectricTestRunner.class)
public class LoansTest {

    /**
     * Loans are built with start and return dates in this pattern, and saved dates are parsed back
     * with it.
     */
    static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DatabaseHandler db;

    @Before
    public void setUp() {
        // Set before any screen is built, so every task a screen starts in these tests falls under
        // it.
        TestSupport.inlineAsyncTasks();
        // A static flag outlives a test in the same JVM, so it is cleared to keep one test's
        // screen from affecting the next; the first test checks that saving sets it back to false.
        NewLoanActivity.isactive = false;
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Every loan built by loan() points at item 1, so assertions that expect "Tent" on screen
        // depend on this row.
        db.insertItem(new Item(1, "Tent", "", "Good", "", "", "", "", 0));
    }

    /**
     * hours is widened to long before multiplying, so large counts cannot overflow int; for
     * example, inHours(-48) is now minus 172800000 ms, which is every test loan's start date.
     */
    static String inHours(int hours) {
        return SDF.format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    /**
     * Builds a loan to Bob for item 1 that started 48 hours ago, with all other flag values fixed.
     * Type 1 shows the "to" texts and type 0 the "from" texts in RemindersTest, and returned 1
     * marks the loan as closed.
     */
    static Loan loan(int id, int type, String returnDate, int returned) {
        return new Loan(id, "Bob", "555", "bob@example.org", type, 1, inHours(-48), returnDate,
                1, 0, 0, 1, 0, 1, 1, returned, 0);
    }

    /** Picks a date and time in the dialog_datetime dialog that is showing, then presses OK. */
    static Dialog pickDateTime(Calendar when, boolean expect24Hours) {
        // Expects the date-time dialog to be the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        // The time picker is only made visible by this click, so the checks and the hour setting
        // must come after it.
        dialog.findViewById(R.id.btn_settime).performClick();
        TimePicker time = (TimePicker) dialog.findViewById(R.id.timepicker);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_date).getVisibility());
        // The picker's 24-hour mode follows setting 1; callers pass the mode they expect, which is
        // false in SettingsTest after setting 1 is stored as "false".
        assertEquals(expect24Hours, time.is24HourView());
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        // Confirms date and time together. The dialog is returned because a rejected past date
        // leaves it open, and RemindersTest then picks again on the same dialog.
        dialog.findViewById(R.id.btn_setdatetime).performClick();
        return dialog;
    }

    /**
     * Keeps the current time of day and shifts only the date; negative counts give past dates for
     * the rejection cases.
     */
    static Calendar inDays(int days) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        return when;
    }

    /**
     * Opens an existing loan as the My loans list would, with the myloans extra. The tests that
     * open a loan this way expect MyLoansActivity to be started when the screen closes.
     */
    private static NewLoanActivity view(int id) {
        Intent intent = new Intent().putExtra("id", id).putExtra("myloans", true);
        return Robolectric.buildActivity(NewLoanActivity.class, intent).setup().get();
    }

    /**
     * A real wall-clock wait, so the time left computed by the screen actually moves on; an
     * interruption is turned into a test failure instead of being ignored.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newLoanNeedsItemContactAndFutureDateThenSavesAndTakesACredit() throws Exception {
        // Starts from the home screen so that the intent built by the new-loan button is the one
        // used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_newloan).performClick();
        NewLoanActivity screen = Robolectric.buildActivity(NewLoanActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The SMS box is hidden with the default settings; SettingsTest shows it once SMS
        // auto-send is saved as true.
        assertEquals(View.GONE, screen.findViewById(R.id.cb_sms).getVisibility());

        // Save checks item, then contact, then return date, and reports the first missing one; the
        // three toasts below fix that order.
        clickButton(screen, R.string.btn_save);
        assertEquals(screen.getString(R.string.msg_loan_item), toastText());
        // The fields are static, so the item is filled in directly instead of through the item
        // picker.
        NewLoanActivity.txt_item_id.setText("1");
        NewLoanActivity.txt_item.setText("Tent");
        clickButton(screen, R.string.btn_save);
        assertEquals(screen.getString(R.string.msg_loan_contact), toastText());

        // Serves the contacts queries: the phone URI returns a number and a display name, and any
        // other URI returns one email row.
        Robolectric.setupContentProvider(TestSupport.AnsweringProvider.class, ContactsContract.AUTHORITY);
        TestSupport.AnsweringProvider.answer = uri -> {
            boolean phone = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phone
                    ? new String[]{"data1", "display_name"} : new String[]{"data1"});
            cursor.addRow(phone ? new Object[]{"555 123", "Alice"} : new Object[]{"alice@example.org"});
            return cursor;
        };
        View contacts = screen.findViewById(R.id.ibtn_contacts);
        // Without READ_CONTACTS the first click only requests the permission.
        contacts.performClick();
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Drops anything the first click started, so the next started activity is the contact
        // picker.
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // Sends back contact 5; the name and phone come from the phone query and the email comes
        // from the other query.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        assertEquals("Alice", NewLoanActivity.txt_name.getText().toString());
        assertEquals("555 123", NewLoanActivity.txt_phone.getText().toString());
        assertEquals("alice@example.org", NewLoanActivity.txt_email.getText().toString());
        // The second contact has a phone row and an empty email result, so the email field must be
        // cleared instead of keeping Alice's address.
        TestSupport.AnsweringProvider.answer = uri -> {
            MatrixCursor cursor = new MatrixCursor(new String[]{"data1", "display_name"});
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) cursor.addRow(new Object[]{"555 456", "Bob"});
            return cursor;
        };
        contacts.performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "6")));
        assertEquals("555 456", NewLoanActivity.txt_phone.getText().toString());
        assertEquals("", NewLoanActivity.txt_email.getText().toString());
        clickButton(screen, R.string.btn_save);
        assertEquals(screen.getString(R.string.msg_loan_returndate), toastText());

        screen.findViewById(R.id.ibtn_returndate).performClick();
        // A past date is refused with a toast and leaves the field empty.
        pickDateTime(inDays(-1), true);
        assertEquals(screen.getString(R.string.msg_date_future), toastText());
        assertEquals("", NewLoanActivity.txt_returndate.getText().toString());
        screen.findViewById(R.id.ibtn_returndate).performClick();
        Calendar due = inDays(3);
        pickDateTime(due, true);
        // The picker has no seconds, so the shown and stored value always ends in ":00".
        String returnDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(due.getTime());
        assertEquals(returnDate, NewLoanActivity.txt_returndate.getText().toString());

        // One toggle makes the saved loan type 0.
        screen.findViewById(R.id.tbtn_loantype).performClick();
        ((CheckBox) screen.findViewById(R.id.cb_sound)).setChecked(true);
        clickButton(screen, R.string.btn_save);

        Loan saved = db.getLoan(1);
        assertEquals("Bob", saved.getName());
        assertEquals("", saved.getEmail());
        assertEquals(0, saved.getLoan_type());
        assertEquals(1, saved.getLoan_item());
        assertEquals(returnDate, saved.getLoan_returndate());
        // The start date is stamped at save time; the one-minute window allows for the test's own
        // run time.
        assertTrue(Math.abs(SDF.parse(saved.getLoan_startdate()).getTime() - System.currentTimeMillis()) < 60000);
        assertEquals(1, saved.getSound());
        assertEquals(0, saved.getLight());
        // Credits live in setting 11 and start at 10, as RemindersTest reads; one saved loan takes
        // a credit, leaving 9.
        assertEquals(9, (int) db.getSetting(11).getValueInteger());
        assertTrue(screen.isFinishing());
        assertFalse(NewLoanActivity.isactive);
    }

    @Test
    public void viewingAnOpenLoanShowsTimeLeftSavesTogglesAndReturnsIt() {
        // Started 48 hours ago and due in 49, so about 49 of 97 hours remain, which is roughly 50,
        // inside the 45 to 55 band checked below.
        db.insertLoan(loan(1, 1, inHours(49), 0));
        NewLoanActivity screen = view(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tr_startdate).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_save).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_returnloan).getVisibility());
        assertEquals("Tent", NewLoanActivity.txt_item.getText().toString());
        sleep(1300);
        idle();
        int progress = ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress();
        assertTrue(String.valueOf(progress), progress > 45 && progress < 55);
        // 49 hours minus the elapsed seconds reads as 2 days and 00:59:58 or so, hence the "2",
        // the days label and " 00:".
        assertTrue(NewLoanActivity.txt_progress.getText().toString()
                .startsWith("2" + screen.getString(R.string.lbl_days) + " 00:"));

        ((CheckBox) screen.findViewById(R.id.cb_vibrate)).setChecked(true);
        // On an open loan a checkbox writes straight to the database, with no save button
        // involved.
        assertEquals(1, db.getLoan(1).getVibrate());
        // Only the vibrate flag changes; mail, Facebook and WhatsApp keep the values loan() gave
        // them, which sum to 3.
        assertEquals(3, db.getLoan(1).getMail() + db.getLoan(1).getFacebook() + db.getLoan(1).getWhatsapp());
        assertEquals(screen.getString(R.string.msg_loan_update), toastText());

        // Opens the item editor on the loan's item id.
        screen.findViewById(R.id.btn_loaditem).performClick();
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewItemActivity.class, classOf(editor));
        assertEquals(1, editor.getIntExtra("id", -1));

        // Returning asks for confirmation first; the positive button starts the update.
        clickButton(screen, R.string.btn_returnloan);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The screen finishes only after the background update, so the test waits for it before
        // reading the row.
        TestSupport.awaitFinishing(screen);
        assertEquals(1, db.getLoan(1).getReturned());
        assertTrue(screen.isFinishing());
        assertEquals(MyLoansActivity.class, classOf(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void overdueNewDateAndReturnedLoansShowAsTheyShould() {
        // Loan 1 is two hours overdue, loan 2 is already returned, and removing item 1 leaves both
        // pointing at an item that is gone.
        db.insertLoan(loan(1, 1, inHours(-2), 0));
        db.insertLoan(loan(2, 1, inHours(5), 1));
        db.deleteItem(db.getItem(1));

        NewLoanActivity overdue = view(1);
        sleep(1300);
        idle();
        // Overdue means zero progress, plus a red count of how long ago the due date passed: 2
        // hours and about a second gives " 02:00:01", with no day part.
        assertEquals(0, ((ProgressBar) overdue.findViewById(R.id.progressBar)).getProgress());
        assertEquals(Color.RED, NewLoanActivity.txt_progress.getCurrentTextColor());
        assertTrue(NewLoanActivity.txt_progress.getText().toString().startsWith(" 02:00:"));
        // The item button is off because item 1 no longer exists.
        assertFalse(overdue.findViewById(R.id.btn_loaditem).isEnabled());

        overdue.findViewById(R.id.ibtn_returndate).performClick();
        // On an open loan a new date is saved at once, and the screen then closes.
        pickDateTime(inDays(2), true);
        idle();
        TestSupport.awaitFinishing(overdue);
        assertEquals(NewLoanActivity.txt_returndate.getText().toString(), db.getLoan(1).getLoan_returndate());
        assertTrue(overdue.isFinishing());
        // The screen reopens with the same loan, over the list it came from.
        assertEquals(1, shadowOf(overdue).getNextStartedActivity().getIntExtra("id", -1));
        assertEquals(MyLoansActivity.class, classOf(shadowOf(overdue).getNextStartedActivity()));

        // Loan 3 refers to item 9, which does not exist, and is opened without the myloans extra.
        db.insertLoan(new Loan(3, "Ann", "", "", 1, 9, inHours(-9), inHours(9), 0, 0, 0, 0, 0, 0, 0, 0, 0));
        ActivityController<NewLoanActivity> noItem = Robolectric.buildActivity(NewLoanActivity.class,
                new Intent().putExtra("id", 3)).setup();
        assertFalse(noItem.get().findViewById(R.id.btn_loaditem).isEnabled());
        // Destroyed without a closing path (rotation), the screen's counter stops posting.
        noItem.destroy();
        // Blanks the shared static field, so any later post from the destroyed screen would show
        // up in it.
        NewLoanActivity.txt_progress.setText("");
        sleep(1300);
        idle();
        // The field is still empty after the same wait that produced updates above.
        assertEquals("", NewLoanActivity.txt_progress.getText().toString());

        NewLoanActivity returned = view(2);
        // A returned loan cannot be re-dated or returned again, and its alert boxes are read-only.
        assertEquals(View.GONE, returned.findViewById(R.id.ibtn_returndate).getVisibility());
        assertEquals(View.GONE, returned.findViewById(R.id.btn_returnloan).getVisibility());
        assertFalse(returned.findViewById(R.id.cb_light).isEnabled());
    }

    @Test
    public void myLoansFiltersByStatusAndTypeAndOpensALoan() {
        // Four loans: 1 is type 1, open and overdue; 2 is type 0 and open; 3 is type 1 and
        // returned; 4 is type 1 and open, with missing item 9.
        db.insertLoan(loan(1, 1, inHours(-1), 0));
        db.insertLoan(loan(2, 0, inHours(30), 0));
        db.insertLoan(loan(3, 1, inHours(30), 1));
        db.insertLoan(new Loan(4, "Ann", "", "", 1, 9, inHours(-9), inHours(9), 0, 0, 0, 0, 0, 0, 0, 0, 0));
        MyLoansActivity myLoans = Robolectric.buildActivity(MyLoansActivity.class).setup().get();
        ListView list = (ListView) myLoans.findViewById(R.id.lst_loans);
        // The first filter's task is still publishing when the second starts.
        myLoans.findViewById(R.id.tbtn_loans_type).performClick();
        myLoans.findViewById(R.id.tbtn_loans_type).performClick();
        // After the two clicks, the list holds loans 1 and 4, the open type 1 loans.
        idle();
        // Makes the ListView create its child views, so getChildAt returns a bound row.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        TextView details = (TextView) row.findViewById(R.id.txt_details);
        assertEquals("Tent", ((TextView) row.findViewById(R.id.txt_item)).getText().toString());
        // The details are the return date cut to minutes (its first 16 characters), a newline,
        // then the loaned-to label and the name.
        assertEquals(inHours(-1).substring(0, 16) + "\n" + myLoans.getString(R.string.lbl_loanedto)
                + " Bob", details.getText().toString());
        // Red because loan 1 is past its return date.
        assertEquals(Color.RED, details.getCurrentTextColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_photo_c).getVisibility());
        // Rebinds the same row view to position 1, so the row now shows loan 4 and the adapter is
        // shown to reuse the view passed in.
        list.getAdapter().getView(1, row, list);
        assertEquals("4", ((TextView) row.findViewById(R.id.txt_loan_id)).getText().toString());

        // Each pair is a button to click and the loan id expected as the only row, or -1 for an
        // empty list. The next type click shows loan 2, the status click to returned leaves none
        // of type 0, and the last type click shows loan 3.
        int[][] filters = {{R.id.tbtn_loans_type, 2}, {R.id.tbtn_loans_status, -1}, {R.id.tbtn_loans_type, 3}};
        for (int[] filter : filters) {
            myLoans.findViewById(filter[0]).performClick();
            idle();
            assertEquals(filter[1] < 0 ? 0 : 1, list.getAdapter().getCount());
            if (filter[1] > 0) assertEquals(filter[1], ((Loan) list.getAdapter().getItem(0)).getId());
        }
        list.getAdapter().getView(0, row, list);
        // Loan 3 is returned, so its details take the item name's colour. Reusing the row that was
        // red checks that the colour is reset.
        assertEquals(((TextView) row.findViewById(R.id.txt_item)).getCurrentTextColor(), details.getCurrentTextColor());
        shadowOf(list).populateItems();
        // Tapping a row opens that loan and finishes the list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(myLoans).getNextStartedActivity();
        assertEquals(NewLoanActivity.class, classOf(open));
        assertEquals(3, open.getIntExtra("id", -1));
        assertTrue(myLoans.isFinishing());
    }
}
