/*
 * Keeps the app's data in one SQLite file with three tables: settings under fixed ids, items and
 * loans. onCreate builds the tables and seeds the settings rows, and SQLiteOpenHelper calls it
 * only when the file does not yet exist. Items and loans are written through ContentValues built
 * from their getters and read back by position in queryItems and queryLoans, so those positions,
 * the column arrays and the constructors must keep the same order. Deleting an item only sets its
 * flag: list queries skip flagged rows, but lookups by id still return them. Ids come from the
 * caller's objects rather than from SQLite.
 */
package rr.loanshark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the app: the settings table (read by id), the items and the loans.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file, and onUpgrade is empty
     * at version 1.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "loanshark.db";

    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_ITEMS = "items";
    private static final String TABLE_LOANS = "loans";

    /** Column order of the loans table, which is also the order of the Loan constructor. */
    private static final String[] LOAN_COLUMNS = {"id", "name", "phone", "email", "loan_type",
            "loan_item", "loan_startdate", "loan_returndate", "light", "vibrate", "sound", "mail",
            "sms", "facebook", "whatsapp", "returned", "deleted"};
    /**
     * queryItems reads these columns by index, so index 8 is deleted and the order must match the
     * Item constructor.
     */
    private static final String[] ITEM_COLUMNS = {"id", "name", "description", "state", "photo_1",
            "photo_2", "photo_3", "photo_4", "deleted"};

    /**
     * Nothing is opened here, because SQLiteOpenHelper opens the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each id is an INTEGER PRIMARY KEY, and every insert in this class supplies it from the
        // object.
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (id INTEGER PRIMARY KEY, name TEXT,"
                + " str_value TEXT, int_value INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_ITEMS + " (id INTEGER PRIMARY KEY, name TEXT,"
                + " description TEXT, state TEXT, photo_1 TEXT, photo_2 TEXT, photo_3 TEXT,"
                + " photo_4 TEXT, deleted INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LOANS + " (id INTEGER PRIMARY KEY, name TEXT,"
                + " phone TEXT, email TEXT, loan_type INTEGER, loan_item INTEGER,"
                + " loan_startdate TEXT, loan_returndate TEXT, light INTEGER, vibrate INTEGER,"
                + " sound INTEGER, mail INTEGER, sms INTEGER, facebook INTEGER, whatsapp INTEGER,"
                + " returned INTEGER, deleted INTEGER)");

        // Text settings leave int_value null and number settings leave str_value null.
        insertSetting(db, new Setting(1, "24hours_mode", "true", null));
        insertSetting(db, new Setting(2, "sms_autosend", "false", null));
        insertSetting(db, new Setting(3, "sms_loanto",
                "Hi [CONTACT_NAME], please return my [ITEM_NAME].", null));
        insertSetting(db, new Setting(4, "sms_loanfrom",
                "Hi [CONTACT_NAME], I will bring your [ITEM_NAME] back soon.", null));
        insertSetting(db, new Setting(6, "email_subject", "[ITEM_NAME]", null));
        insertSetting(db, new Setting(7, "email_loanto",
                "Hi [CONTACT_NAME],\n\nthe return date of my [ITEM_NAME] has passed. Please return it.",
                null));
        insertSetting(db, new Setting(8, "email_loanfrom",
                "Hi [CONTACT_NAME],\n\nthe return date of your [ITEM_NAME] has passed. I will bring it back soon.",
                null));
        // Only ids 9 to 11 hold numbers, and credits starts at 10, the count the tests expect on a
        // fresh install.
        insertSetting(db, new Setting(9, "monitor_delay", null, 5));
        insertSetting(db, new Setting(10, "notification_sound", null, 0));
        insertSetting(db, new Setting(11, "credits", null, 10));
    }

    /**
     * Empty, so a higher DATABASE_VERSION would leave the existing tables and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A null getter value is stored as SQL NULL, which is how text and number settings each leave
     * their other column empty.
     */
    private void insertSetting(SQLiteDatabase db, Setting setting) {
        ContentValues values = new ContentValues();
        values.put("id", setting.getId());
        values.put("name", setting.getName());
        values.put("str_value", setting.getValueString());
        values.put("int_value", setting.getValueInteger());
        db.insert(TABLE_SETTINGS, null, values);
    }

    /**
     * Returns null for an unknown id, and a NULL int_value becomes a null Integer, so a text
     * setting gives null from getValueInteger.
     */
    public Setting getSetting(int id) {
        Cursor cursor = getReadableDatabase().query(TABLE_SETTINGS,
                new String[]{"id", "name", "str_value", "int_value"}, "id=?", args(id),
                null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            return new Setting(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.isNull(3) ? null : cursor.getInt(3));
        } finally {
            // The finally block closes the cursor on both the found and the not-found return.
            cursor.close();
        }
    }

    /**
     * This overload writes only str_value and the Integer one writes only int_value, so each
     * leaves the other column as it was. An unknown id changes no row.
     */
    public void updateSetting(int id, String value) {
        ContentValues values = new ContentValues();
        values.put("str_value", value);
        getWritableDatabase().update(TABLE_SETTINGS, values, "id=?", args(id));
    }

    public void updateSetting(int id, Integer value) {
        ContentValues values = new ContentValues();
        values.put("int_value", value);
        getWritableDatabase().update(TABLE_SETTINGS, values, "id=?", args(id));
    }

    /** Adds delta to the credit count, setting 11. */
    public void UpdateCredits(int delta) {
        // The addition runs inside SQL, so no read is needed first. Delta may be negative and is
        // applied as given: ten calls with -1 take the seeded 10 to 0.
        getWritableDatabase().execSQL("UPDATE " + TABLE_SETTINGS
                + " SET int_value = int_value + ? WHERE id = 11", new Object[]{delta});
    }

    /**
     * Shared by insertItem and updateItem, so both write the same nine columns, the id included.
     */
    private static ContentValues itemValues(Item item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("name", item.getName());
        values.put("description", item.getDescription());
        values.put("state", item.getState());
        values.put("photo_1", item.getPhoto_1());
        values.put("photo_2", item.getPhoto_2());
        values.put("photo_3", item.getPhoto_3());
        values.put("photo_4", item.getPhoto_4());
        values.put("deleted", item.getDeleted());
        return values;
    }

    public void insertItem(Item item) {
        // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
        // example on a duplicate id, and that result is ignored here.
        getWritableDatabase().insert(TABLE_ITEMS, null, itemValues(item));
    }

    public void updateItem(Item item) {
        // Rewrites every column of the row with the same id, so fields the caller did not change,
        // such as photo paths, must be carried in the Item.
        getWritableDatabase().update(TABLE_ITEMS, itemValues(item), "id=?", args(item.getId()));
    }

    /** Marks the item deleted. The row stays, so its loans still show its name. */
    public void deleteItem(Item item) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        // Only the flag changes: name and photo paths stay in the row.
        getWritableDatabase().update(TABLE_ITEMS, values, "id=?", args(item.getId()));
    }

    /** Returns the item even when it is deleted, or null. */
    public Item getItem(int id) {
        // No deleted filter, so a loan can still look up a deleted item by its id.
        List<Item> items = queryItems("id=?", args(id));
        return items.isEmpty() ? null : items.get(0);
    }

    public List<Item> getItems() {
        // Only items not flagged deleted are returned, in id order.
        return queryItems("deleted=0", null);
    }

    /** Counts every row, deleted items too, because a new item takes the count plus one as id. */
    public int getItemCount() {
        // Deleted rows are counted too. With one deleted item stored the count is 1, so the next
        // item gets id 2 rather than reusing id 1.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_ITEMS);
    }

    /** Returns the id of the item's loan that is not returned, or -1. */
    public int checkItem(int item_id) {
        // Only the returned flag is tested, so a loan flagged deleted but not returned still makes
        // the item count as on loan. With several matches the first row is used.
        Cursor cursor = getReadableDatabase().query(TABLE_LOANS, new String[]{"id"},
                "loan_item=? AND returned=0", args(item_id), null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Rows come back sorted by id, and the list is empty rather than null when nothing matches.
     */
    private List<Item> queryItems(String selection, String[] selectionArgs) {
        List<Item> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_ITEMS, ITEM_COLUMNS, selection,
                selectionArgs, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                items.add(new Item(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), cursor.getString(7), cursor.getInt(8)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Shared by insertLoan and updateLoan, and its keys must stay in step with LOAN_COLUMNS.
     */
    private static ContentValues loanValues(Loan loan) {
        ContentValues values = new ContentValues();
        values.put("id", loan.getId());
        values.put("name", loan.getName());
        values.put("phone", loan.getPhone());
        values.put("email", loan.getEmail());
        values.put("loan_type", loan.getLoan_type());
        values.put("loan_item", loan.getLoan_item());
        values.put("loan_startdate", loan.getLoan_startdate());
        values.put("loan_returndate", loan.getLoan_returndate());
        values.put("light", loan.getLight());
        values.put("vibrate", loan.getVibrate());
        values.put("sound", loan.getSound());
        values.put("mail", loan.getMail());
        values.put("sms", loan.getSms());
        values.put("facebook", loan.getFacebook());
        values.put("whatsapp", loan.getWhatsapp());
        values.put("returned", loan.getReturned());
        values.put("deleted", loan.getDeleted());
        return values;
    }

    public void insertLoan(Loan loan) {
        // As with items, a rejected insert returns -1, and that result is ignored.
        getWritableDatabase().insert(TABLE_LOANS, null, loanValues(loan));
    }

    /** Writes every field of the loan under its id. */
    public void updateLoan(Loan loan) {
        getWritableDatabase().update(TABLE_LOANS, loanValues(loan), "id=?", args(loan.getId()));
    }

    /**
     * Sets only the returned flag, so checkItem no longer finds this loan for its item.
     */
    public void returnLoan(Loan loan) {
        ContentValues values = new ContentValues();
        values.put("returned", 1);
        getWritableDatabase().update(TABLE_LOANS, values, "id=?", args(loan.getId()));
    }

    public Loan getLoan(int id) {
        List<Loan> loans = queryLoans("id=?", args(id));
        return loans.isEmpty() ? null : loans.get(0);
    }

    public int getLoanCount() {
        // Counts every row, returned and deleted loans included.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_LOANS);
    }

    public List<Loan> getActiveLoans() {
        return queryLoans("returned=0 AND deleted=0", null);
    }

    public List<Loan> getLoans(int returned, int loan_type) {
        // The arguments are bound as text, for example args(0, 1) gives {"0", "1"}, and SQLite
        // converts them to numbers when comparing with the INTEGER columns.
        return queryLoans("returned=? AND loan_type=? AND deleted=0", args(returned, loan_type));
    }

    private List<Loan> queryLoans(String selection, String[] selectionArgs) {
        List<Loan> loans = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_LOANS, LOAN_COLUMNS, selection,
                selectionArgs, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // Same order as LOAN_COLUMNS and the Loan constructor: mail before sms.
                loans.add(new Loan(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4), cursor.getInt(5),
                        cursor.getString(6), cursor.getString(7), cursor.getInt(8),
                        cursor.getInt(9), cursor.getInt(10), cursor.getInt(11),
                        cursor.getInt(12), cursor.getInt(13), cursor.getInt(14),
                        cursor.getInt(15), cursor.getInt(16)));
            }
        } finally {
            cursor.close();
        }
        return loans;
    }

    /**
     * Converts ints to the String array that selection arguments need, for example (3, 1) becomes
     * {"3", "1"}.
     */
    private static String[] args(int... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
        return result;
    }
}
