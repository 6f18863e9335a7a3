/*
 * Robolectric tests for the item list, the item editor with its photo slots, deleting items, and
 * picking an item for a new loan. setUp resets the static NewLoanActivity.isactive flag and opens
 * the same database the activities use. Helpers build activities, lay out list rows and write real
 * PNG files. A fake media provider, registered through TestSupport, stands in for the camera scan
 * and the gallery queries. The static fields on NewLoanActivity are shared between screens, so
 * tests read txt_item and txt_item_id there to see what the editor or the picker filled in.
 */
package rr.loanshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rr.loanshark.TestSupport.clickButton;
import static rr.loanshark.TestSupport.idle;
import static rr.loanshark.TestSupport.nextStarted;
import static rr.loanshark.TestSupport.toastText;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** My items, the item editor with its photos, deleting, and the item picker of a new loan. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    /**
     * Opened on the test application's context, so it reads and writes the same database file as
     * the activities.
     */
    private DatabaseHandler db;
    /**
     * Public pictures subfolder that the tests expect the camera to write into and item deletion
     * to clean out.
     */
    private final File pictures = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "LoanShark");

    @Before
    public void setUp() {
        TestSupport.inlineAsyncTasks();
        // The flag is static and outlives each test, so a new loan opened in an earlier test could
        // otherwise turn the list into a picker.
        NewLoanActivity.isactive = false;
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    private MyItemsActivity openMyItems(Intent intent) {
        MyItemsActivity myItems = Robolectric.buildActivity(MyItemsActivity.class, intent).setup().get();
        // Runs pending main-thread work first, then has the ListView create its child rows so that
        // getChildAt returns real views.
        idle();
        shadowOf(list(myItems)).populateItems();
        return myItems;
    }

    private static ListView list(Activity myItems) {
        return (ListView) myItems.findViewById(R.id.lst_items);
    }

    private static View row(Activity myItems, int position) {
        return list(myItems).getChildAt(position);
    }

    private static void clickRow(Activity myItems, int position) {
        // The position is passed as both position and row id.
        list(myItems).performItemClick(row(myItems, position), position, position);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String rowText(Activity myItems, int position) {
        return ((TextView) row(myItems, position).findViewById(R.id.txt_item)).getText().toString();
    }

    /**
     * Writes a real 400x200 PNG, creating parent folders, so decoding and file-existence checks
     * work on an actual image.
     */
    private File picture(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void insertLoan(int id, int itemId) {
        // The returned and deleted flags start at 0, so checkItem treats the item as on loan until
        // returnLoan is called.
        db.insertLoan(new Loan(id, "Bob", "555", "bob@example.org", 1, itemId,
                "2026-01-01 10:00:00", "2099-01-01 10:00:00", 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void newItemIsCheckedSavedUnderCountPlusOneAndListed() {
        // A deleted item at id 1 still counts in getItemCount, so the new item is expected at id
        // 2.
        db.insertItem(new Item(1, "Old", "", "Good", "", "", "", "", 1));
        MyItemsActivity myItems = openMyItems(null);
        clickButton(myItems, R.string.btn_new);
        Intent editorIntent = shadowOf(myItems).getNextStartedActivity();
        // The list finishes itself when it opens the editor.
        assertTrue(myItems.isFinishing());

        NewItemActivity editor = open(NewItemActivity.class, editorIntent);
        clickButton(editor, R.string.btn_save);
        // Saving with an empty name only shows a toast and writes nothing, so the count stays at
        // 1.
        assertEquals(editor.getString(R.string.msg_item_name), toastText());
        assertEquals(1, db.getItemCount());

        ((EditText) editor.findViewById(R.id.edt_name)).setText("Drill");
        ((EditText) editor.findViewById(R.id.edt_description)).setText("Cordless");
        ((Spinner) editor.findViewById(R.id.spi_state)).setSelection(2);
        clickButton(editor, R.string.btn_save);

        // Id 2 comes from count 1 plus 1, even though item 1 is deleted and not listed.
        Item saved = db.getItem(2);
        assertEquals("Drill", saved.getName());
        assertEquals("Cordless", saved.getDescription());
        assertEquals(editor.getResources().getStringArray(R.array.spi_state)[2], saved.getState());
        assertEquals(MyItemsActivity.class, nextStarted(editor));
        assertTrue(editor.isFinishing());

        MyItemsActivity listed = openMyItems(null);
        assertEquals(1, list(listed).getAdapter().getCount());
        assertEquals("Drill", rowText(listed, 0));
    }

    @Test
    public void newItemFromANewLoanFillsTheLoansItem() {
        NewLoanActivity loan = open(NewLoanActivity.class, null);
        clickButton(loan, R.string.btn_newitem);
        NewItemActivity editor = open(NewItemActivity.class, shadowOf(loan).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.edt_name)).setText("Ladder");
        clickButton(editor, R.string.btn_save);

        assertEquals("Ladder", NewLoanActivity.txt_item.getText().toString());
        // The editor opened from a new loan writes the name and id into the loan's static fields
        // and starts no list. Id 1 comes from an empty table plus 1.
        assertEquals("1", NewLoanActivity.txt_item_id.getText().toString());
        assertNull(nextStarted(editor));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editingAnItemShowsItAndUpdateOrCancelReturnsToTheList() {
        db.insertItem(new Item(1, "Drill", "Cordless", "Used", "/a.jpg", "", "/c.jpg", "", 0));
        // A new loan left with Back no longer turns the list into its picker.
        open(NewLoanActivity.class, null).onBackPressed();
        MyItemsActivity myItems = openMyItems(null);
        clickRow(myItems, 0);
        Intent editIntent = shadowOf(myItems).getNextStartedActivity();

        NewItemActivity editor = open(NewItemActivity.class, editIntent);
        // Fields are filled from the stored item, and Update replaces Save.
        assertEquals("Drill", ((EditText) editor.findViewById(R.id.edt_name)).getText().toString());
        assertEquals("Cordless", ((EditText) editor.findViewById(R.id.edt_description)).getText().toString());
        assertEquals("Used", ((Spinner) editor.findViewById(R.id.spi_state)).getSelectedItem());
        assertEquals(View.GONE, editor.findViewById(R.id.btn_save).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_update).getVisibility());

        ((EditText) editor.findViewById(R.id.edt_name)).setText("Hammer drill");
        clickButton(editor, R.string.btn_update);
        Item updated = db.getItem(1);
        assertEquals("Hammer drill", updated.getName());
        // Photo paths not touched in the editor survive the update, because updateItem rewrites
        // every column.
        assertEquals("/a.jpg", updated.getPhoto_1());
        assertEquals("/c.jpg", updated.getPhoto_3());
        assertEquals(1, db.getItemCount());
        assertEquals(MyItemsActivity.class, nextStarted(editor));

        // The same edit intent is reused, and Cancel must leave the stored name unchanged.
        NewItemActivity cancelled = open(NewItemActivity.class, editIntent);
        ((EditText) cancelled.findViewById(R.id.edt_name)).setText("Not saved");
        clickButton(cancelled, R.string.btn_cancel);
        assertEquals("Hammer drill", db.getItem(1).getName());
        assertEquals(MyItemsActivity.class, nextStarted(cancelled));
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void photosAreCapturedSelectedViewedAndSaved() throws IOException {
        Intent fromList = new Intent().putExtra("myitemsnew", true);
        NewItemActivity editor = open(NewItemActivity.class, fromList);
        String capture = editor.getString(R.string.menu_capture);
        // Registers the fake provider under the MediaStore authority. Its scannedFile and answer
        // are read and set further down.
        Robolectric.setupContentProvider(TestSupport.AnsweringProvider.class, MediaStore.AUTHORITY);

        editor.findViewById(R.id.img_photo_1).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // An empty slot offers three choices, with Capture first.
        assertEquals(3, menu.getItems().length);
        assertEquals(capture, menu.getItems()[0]);
        menu.clickOnItem(0);
        // Without the storage permission Capture only asks for it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(editor).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The assertion needs the folder to exist and be empty here, and Capture is then expected
        // to create it again.
        assertTrue(pictures.delete());
        editor.findViewById(R.id.img_photo_1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(pictures.isDirectory());
        // The path the provider received must be a file inside the pictures folder.
        File shot = new File(TestSupport.AnsweringProvider.scannedFile);
        assertEquals(pictures.getAbsolutePath(), shot.getParentFile().getAbsolutePath());
        // Stands in for the camera by writing the image before the result arrives.
        picture(shot);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);

        File galleryFile = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.png"));
        // Gallery queries return a DATA column with a real file path, so slot 2 resolves to that
        // file.
        TestSupport.AnsweringProvider.answer = uri -> {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{galleryFile.getAbsolutePath()});
            return cursor;
        };
        editor.findViewById(R.id.img_photo_2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // This cursor has no DATA column, so the picked image for slot 3 cannot be resolved and
        // photo_3 is saved as "".
        TestSupport.AnsweringProvider.answer = uri -> new MatrixCursor(new String[]{"_id"});
        editor.findViewById(R.id.img_photo_3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));

        editor.findViewById(R.id.img_photo_1).performClick();
        menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, menu.getItems().length);
        menu.clickOnItem(0);
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + shot.getAbsolutePath()), view.getData());

        ((EditText) editor.findViewById(R.id.edt_name)).setText("Camera");
        clickButton(editor, R.string.btn_save);
        Item saved = db.getItem(1);
        assertEquals(shot.getAbsolutePath(), saved.getPhoto_1());
        assertEquals(galleryFile.getAbsolutePath(), saved.getPhoto_2());
        assertEquals("", saved.getPhoto_3());

        // Item 2 has no photos, so its row shows the other image view.
        db.insertItem(new Item(2, "No photo", "", "Good", "", "", "", "", 0));
        MyItemsActivity myItems = openMyItems(null);
        View withPhoto = row(myItems, 0);
        // Photo and placeholder views swap visibility depending on whether the item has a photo.
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.img_photo_x).getVisibility());
        assertEquals(View.GONE, withPhoto.findViewById(R.id.img_photo_c).getVisibility());
        assertEquals(View.GONE, row(myItems, 1).findViewById(R.id.img_photo_x).getVisibility());
        assertEquals(View.VISIBLE, row(myItems, 1).findViewById(R.id.img_photo_c).getVisibility());
    }

    @Test
    public void deletingAnItemRemovesItsOwnPhotosAndKeepsItForItsLoans() throws IOException {
        // Three photos inside the pictures folder and one outside it, so the test can tell which
        // files deletion removes.
        File[] own = {picture(new File(pictures, "1.png")), picture(new File(pictures, "2.png")),
                picture(new File(pictures, "3.png"))};
        File elsewhere = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "4.png"));
        db.insertItem(new Item(1, "Tent", "", "Good", own[0].getPath(), own[1].getPath(),
                own[2].getPath(), elsewhere.getPath(), 0));
        insertLoan(1, 1);
        // The loan is returned so that the item is free and its delete button shows.
        db.returnLoan(db.getLoan(1));

        MyItemsActivity myItems = openMyItems(null);
        View deleteButton = row(myItems, 0).findViewById(R.id.ibtn_delete_item);
        deleteButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer must leave both the flag and the files untouched.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, db.getItem(1).getDeleted());
        assertTrue(own[1].exists());

        deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the photos inside the pictures folder are removed, the row is only flagged, and the
        // loan still finds the item's name.
        for (File photo : own) assertFalse(photo.getName(), photo.exists());
        assertTrue(elsewhere.exists());
        assertEquals(1, db.getItem(1).getDeleted());
        assertEquals(0, list(myItems).getAdapter().getCount());
        assertEquals(myItems.getString(R.string.msg_item_delete), toastText());
        assertEquals("Tent", db.getItem(db.getLoan(1).getLoan_item()).getName());
    }

    @Test
    public void anItemOnLoanOpensItsLoanInsteadOfDelete() {
        db.insertItem(new Item(1, "Tent", "", "Good", "", "", "", "", 0));
        insertLoan(4, 1);
        MyItemsActivity myItems = openMyItems(null);
        View row = row(myItems, 0);
        // While the loan is active, delete is hidden and the on-loan button opens that loan, id 4,
        // flagged as coming from my items.
        assertEquals(View.GONE, row.findViewById(R.id.ibtn_delete_item).getVisibility());
        row.findViewById(R.id.ibtn_item_onloan).performClick();
        Intent loan = shadowOf(myItems).getNextStartedActivity();
        assertEquals(NewLoanActivity.class, TestSupport.classOf(loan));
        assertEquals(4, loan.getIntExtra("id", -1));
        assertTrue(loan.getBooleanExtra("myitems", false));
    }

    @Test
    public void pickerFillsTheLoanWithAFreeItemOnly() {
        db.insertItem(new Item(1, "Tent", "", "Good", "", "", "", "", 0));
        db.insertItem(new Item(2, "Kayak", "", "Good", "", "", "", "", 0));
        // Tent is on loan and Kayak is free, so the two rows behave differently in the picker.
        insertLoan(1, 1);
        NewLoanActivity loan = open(NewLoanActivity.class, null);
        clickButton(loan, R.string.btn_selectitem);
        MyItemsActivity picker = openMyItems(shadowOf(loan).getNextStartedActivity());

        clickRow(picker, 0);
        // An item on loan only gives a toast: the picker stays open and the loan's item field
        // stays empty.
        assertEquals(picker.getString(R.string.msg_item_onloan), toastText());
        assertFalse(picker.isFinishing());
        assertEquals("", NewLoanActivity.txt_item.getText().toString());

        clickRow(picker, 1);
        // A free item fills the loan's name and id fields and closes the picker.
        assertEquals("Kayak", NewLoanActivity.txt_item.getText().toString());
        assertEquals("2", NewLoanActivity.txt_item_id.getText().toString());
        assertTrue(picker.isFinishing());
    }
}
