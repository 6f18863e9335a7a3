/*
 * Creates or edits an item with a name, description, state and up to four photo file paths, then
 * stores it through DatabaseHandler. Each photo slot opens a menu to view, capture with the camera
 * into a LoanShark folder under the public Pictures directory, or pick from the gallery. The
 * slot's request code carries the choice through onActivityResult: codes 1 to 4 are camera
 * captures and 11, 22, 33 and 44 are gallery picks. The capture file name lives in strDate between
 * the menu and the result, and it is saved with the photo paths in instance state so that it
 * survives recreation while the camera runs. After saving, the item is written straight into
 * NewLoanActivity's static fields if that activity is active, or the user is sent on to
 * MyItemsActivity or NewLoanActivity.
 */
package rr.loanshark;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

public class NewItemActivity extends AppCompatActivity {

    /**
     * Camera codes are kept below 10 and gallery codes above it, because onActivityResult chooses
     * the handler by comparing the code with 10.
     */
    private static final int CAMERA_REQUEST_1 = 1;
    private static final int CAMERA_REQUEST_2 = 2;
    private static final int CAMERA_REQUEST_3 = 3;
    private static final int CAMERA_REQUEST_4 = 4;
    private static final int SELECT_PHOTO_1 = 11;
    private static final int SELECT_PHOTO_2 = 22;
    private static final int SELECT_PHOTO_3 = 33;
    private static final int SELECT_PHOTO_4 = 44;

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    DatabaseHandler dbHandler;

    /**
     * Stays -1 unless onCreate finds an existing item, and UpdateItem writes under this id.
     */
    int item_id = -1;
    /**
     * Set from the "myitems" extra and, together with from_my_items_new, makes update and cancel
     * return to MyItemsActivity.
     */
    private boolean from_my_items = false;
    private boolean from_my_items_new = false;

    /**
     * Paths of the four slots. An empty string means no photo and shows the camera drawable.
     */
    String photo_1 = "";
    String photo_2 = "";
    String photo_3 = "";
    String photo_4 = "";
    ImageView img_photo_1;
    ImageView img_photo_2;
    ImageView img_photo_3;
    ImageView img_photo_4;

    /**
     * Static, so each new instance's onCreate replaces them with its own views.
     */
    static EditText edt_name;
    static EditText edt_description;
    static Spinner spi_state;

    /**
     * Built when the activity is created. onCreate tries to create the folder, and the capture
     * path tries again.
     */
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "LoanShark");
    /**
     * Timestamp naming the pending camera file, set in ShowMenu and read back in
     * onCaptureImageResult.
     */
    String strDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newitem);

        dbHandler = new DatabaseHandler(getApplicationContext());

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
            }
        }

        edt_name = (EditText) findViewById(R.id.edt_name);
        edt_description = (EditText) findViewById(R.id.edt_description);
        spi_state = (Spinner) findViewById(R.id.spi_state);
        img_photo_1 = (ImageView) findViewById(R.id.img_photo_1);
        img_photo_2 = (ImageView) findViewById(R.id.img_photo_2);
        img_photo_3 = (ImageView) findViewById(R.id.img_photo_3);
        img_photo_4 = (ImageView) findViewById(R.id.img_photo_4);

        // Below Lollipop only two photo slots are offered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            img_photo_3.setVisibility(View.GONE);
            img_photo_4.setVisibility(View.GONE);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // With "myitemsnew" true the screen stays in new-item mode and no item is loaded.
            from_my_items_new = extras.getBoolean("myitemsnew", false);

            if (from_my_items_new==false) {

                from_my_items = extras.getBoolean("myitems", false);

                // A missing "id" extra looks up -1. If no item is found, the screen stays in
                // new-item mode with Save showing.
                Item item = dbHandler.getItem(extras.getInt("id", -1));
                if (item != null) {
                    item_id = item.getId();
                    edt_name.setText(item.getName());
                    edt_description.setText(item.getDescription());
                    SetSpinnerSelection(spi_state, getResources().getStringArray(R.array.spi_state), item.getState());

                    photo_1 = item.getPhoto_1();
                    photo_2 = item.getPhoto_2();
                    photo_3 = item.getPhoto_3();
                    photo_4 = item.getPhoto_4();

                    LoadBitmap(photo_1, img_photo_1);
                    LoadBitmap(photo_2, img_photo_2);
                    LoadBitmap(photo_3, img_photo_3);
                    LoadBitmap(photo_4, img_photo_4);

                    // Loading an existing item swaps Save for Update, so only UpdateItem then
                    // writes that item.
                    Button btn_save = (Button) findViewById(R.id.btn_save);
                    btn_save.setVisibility(View.GONE);

                    Button btn_update = (Button) findViewById(R.id.btn_update);
                    btn_update.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putString("uri_photo_1", photo_1);
        outState.putString("uri_photo_2", photo_2);
        outState.putString("uri_photo_3", photo_3);
        outState.putString("uri_photo_4", photo_4);
        outState.putString("strDate", strDate);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
// Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

// Restore state members from saved instance
        strDate = savedInstanceState.getString("strDate");

        // A missing key gives null, which LoadBitmap treats as empty and shows the camera
        // drawable.
        photo_1 = savedInstanceState.getString("uri_photo_1");
        LoadBitmap(photo_1, img_photo_1);

        photo_2 = savedInstanceState.getString("uri_photo_2");
        LoadBitmap(photo_2, img_photo_2);

        photo_3 =savedInstanceState.getString("uri_photo_3");
        LoadBitmap(photo_3, img_photo_3);

        photo_4 =savedInstanceState.getString("uri_photo_4");
        LoadBitmap(photo_4, img_photo_4);
    }

    /**
     * A non-empty path is decoded at a requested 400 by 200 and the view background is cleared. An
     * empty or null path shows the camera drawable instead and leaves the background as it was.
     */
    private void LoadBitmap(String filePath, ImageView iv) {
        Bitmap bm;
        if (!TextUtils.isEmpty(filePath)) {
            bm = BitmapDecoder.DecodeSampledBitmapFromFile(filePath,400,200);
            iv.setBackgroundColor(Color.TRANSPARENT);

        } else {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.camera);
        }

        iv.setImageBitmap(bm);
    }

    /**
     * Compares against every entry, so with duplicates the last match wins, and when nothing
     * matches the spinner keeps its current selection.
     */
    private void SetSpinnerSelection(Spinner spinner, String[] array, String text) {
        for (int i=0;i<array.length;i++){
            if (array[i].equals(text))
                spinner.setSelection(i);
        }
    }

    /**
     * Each TakePhoto handler passes its slot's current path and its two request codes to ShowMenu.
     */
    public void TakePhoto1(View v) {

        ShowMenu(v,photo_1,CAMERA_REQUEST_1,SELECT_PHOTO_1);
    }

    public void TakePhoto2(View v) {

        ShowMenu(v,photo_2,CAMERA_REQUEST_2,SELECT_PHOTO_2);
    }

    public void TakePhoto3(View v) {

        ShowMenu(v,photo_3,CAMERA_REQUEST_3,SELECT_PHOTO_3);
    }

    public void TakePhoto4(View v) {

        ShowMenu(v,photo_4,CAMERA_REQUEST_4,SELECT_PHOTO_4);
    }

    /**
     * Only the name is required. An empty name shows the red, long toast and blocks saving.
     */
    private boolean CheckItem() {

        boolean res = true;

        if (TextUtils.isEmpty(edt_name.getText())) {

            Toast(R.string.msg_item_name, true);
            res = false;
        }

        return res;
    }

    public void SaveItem(View v) {

        if (CheckItem()) {

            // The new id is the current item count plus one, so with 4 items stored the new item
            // gets id 5.
            Item item = new Item(dbHandler.getItemCount()+1
                    , edt_name.getText().toString()
                    , edt_description.getText().toString()
                    , spi_state.getSelectedItem().toString()
                    , photo_1
                    , photo_2
                    , photo_3
                    , photo_4, 0);

            dbHandler.insertItem(item);

            // When NewLoanActivity is active, its static fields get the new item and this screen
            // just finishes, returning to it.
            if (NewLoanActivity.isactive) {
                NewLoanActivity.txt_item_id.setText(String.valueOf(item.getId()));
                NewLoanActivity.txt_item.setText(item.getName());
            } else {
                if (from_my_items_new) {
                    startActivity(new Intent(NewItemActivity.this,MyItemsActivity.class));
                } else {
                    Intent loanIntent = new Intent(NewItemActivity.this, NewLoanActivity.class);

                    Bundle extras = new Bundle();
                    extras.putInt("item", item.getId());
                    loanIntent.putExtras(extras);
                    // CLEAR_TOP brings an existing NewLoanActivity to the top of the task,
                    // removing the activities above it, instead of stacking a second copy.
                    loanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loanIntent);
                }
            }
            Toast(R.string.msg_item_save, false);

            finish();
        }
    }

    /**
     * Writes under item_id, which is only set when an existing item was loaded, and then follows
     * the same routing as SaveItem.
     */
    public void UpdateItem(View v) {

        if (CheckItem()) {

            Item item = new Item(item_id
                    , edt_name.getText().toString()
                    , edt_description.getText().toString()
                    , spi_state.getSelectedItem().toString()
                    , photo_1
                    , photo_2
                    , photo_3
                    , photo_4, 0);

            dbHandler.updateItem(item);

            if (NewLoanActivity.isactive) {
                NewLoanActivity.txt_item_id.setText(String.valueOf(item.getId()));
                NewLoanActivity.txt_item.setText(item.getName());
            } else {
                if (from_my_items_new || from_my_items) {
                    startActivity(new Intent(NewItemActivity.this, MyItemsActivity.class));
                } else {
                    Intent loanIntent = new Intent(NewItemActivity.this, NewLoanActivity.class);

                    Bundle extras = new Bundle();
                    extras.putInt("item", item.getId());
                    loanIntent.putExtras(extras);
                    loanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loanIntent);
                }
            }

            Toast(R.string.msg_item_update, false);

            finish();
        }
    }

    public void CancelItem(View v) {

        // Goes back to MyItemsActivity only when the screen was opened from there, and otherwise
        // just finishes.
        if (from_my_items_new || from_my_items) {
            startActivity(new Intent(NewItemActivity.this, MyItemsActivity.class));
        }
        finish();
    }

    private void ShowMenu(View v, final String photo_x, final int CAMERA_REQUEST_X, final int SELECT_PHOTO_X) {

        final String[] menu_photo = getResources().getStringArray(R.array.menu_photo);

        final String[] menu;

        // Empty slots get the menu_empty labels. Choices are still identified by equality with
        // menu_photo's labels, so an entry only acts if its text matches one of those.
        if (TextUtils.isEmpty(photo_x)) {
            menu = getResources().getStringArray(R.array.menu_empty);
        } else {
            menu = menu_photo;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (menu[item].equals(menu_photo[0])) {//VIEW

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The stored value is a plain file path, so it is turned into a file URI for
                    // the viewer.
                    intent.setDataAndType(Uri.parse("file://" + photo_x), "image/*");// or use */* if you're not sure
                    startActivity(intent);

                } else if (menu[item].equals(menu_photo[1])) {//CAPTURE

                    // From Android M the storage permission is checked at runtime. If it is not
                    // yet granted, it is requested and this tap ends without starting the camera.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS);
                            return;
                        }
                    }

                    // The folder may be missing if onCreate ran before the permission was granted.
                    mediaStorageDir.mkdirs();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to a file named after the current time, and that same
                    // strDate later locates the file in onCaptureImageResult.
                    strDate = DateFormat.format("yyyyMMdd_hhmmss", new Date()).toString();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + strDate + ".jpg")));
                    startActivityForResult(intent, CAMERA_REQUEST_X);

                } else if (menu[item].equals(menu_photo[2])) {//SELECT

                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_PHOTO_X);

                } else if (menu[item].equals(menu_photo[3])) {//CANCEL

                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the slot keeps its previous photo.
        if (resultCode == RESULT_OK) {
            if (requestCode < 10) {
                onCaptureImageResult(data, requestCode);
            } else {
                onSelectFromGalleryResult(data, requestCode);
            }
        }
    }

    /**
     * The intent data is not used. The file is found again from mediaStorageDir and strDate, and a
     * decode is requested at 500 by 250.
     */
    private void onCaptureImageResult(Intent data, int photo_x) {

        File file = new File(mediaStorageDir.getPath() + File.separator + strDate + ".jpg");
        Bitmap bm = BitmapDecoder.DecodeSampledBitmapFromFile(file.getAbsolutePath(),500,250);

        switch (photo_x) {
            case CAMERA_REQUEST_1:
                photo_1 = file.getAbsolutePath();
                img_photo_1.setImageBitmap(bm);
                img_photo_1.setBackgroundColor(Color.TRANSPARENT);
                break;
            case CAMERA_REQUEST_2:
                photo_2 = file.getAbsolutePath();
                img_photo_2.setImageBitmap(bm);
                img_photo_2.setBackgroundColor(Color.TRANSPARENT);
                break;
            case CAMERA_REQUEST_3:
                photo_3 = file.getAbsolutePath();
                img_photo_3.setImageBitmap(bm);
                img_photo_3.setBackgroundColor(Color.TRANSPARENT);
                break;
            case CAMERA_REQUEST_4:
                photo_4 = file.getAbsolutePath();
                img_photo_4.setImageBitmap(bm);
                img_photo_4.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    private void onSelectFromGalleryResult(Intent data, int photo_x) {

        // Resolves the picked content URI to a file path through the DATA column. A provider
        // without that column, or with no row, leaves the slot as it was.
        Uri selectedImageUri = data.getData();
        // managedQuery ties the cursor to this activity's lifecycle.
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
                null);
        if (cursor == null || cursor.getColumnIndex(MediaStore.MediaColumns.DATA) < 0
                || !cursor.moveToFirst()) return;
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        String selectedImagePath = cursor.getString(column_index);

        final int REQUIRED_SIZE=200;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath,options);

        // Doubles the sample size while both sides, halved once more, stay at least 200. For 1600
        // by 1200, scale goes 1, 2, 4 and stops when 1600/4/2 is 200 but 1200/4/2 is 150, so the
        // image is decoded at about 400 by 300.
        int scale = 1;
        while((options.outWidth/scale/2>=REQUIRED_SIZE) && (options.outHeight/scale/2>=REQUIRED_SIZE))
            scale*=2;

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(selectedImagePath,options);

        // The request code selects the slot, and only the four gallery codes change anything.
        switch (photo_x) {
            case SELECT_PHOTO_1:
                photo_1 = selectedImagePath;
                img_photo_1.setImageBitmap(bm);
                img_photo_1.setBackgroundColor(Color.TRANSPARENT);
                break;
            case SELECT_PHOTO_2:
                photo_2 = selectedImagePath;
                img_photo_2.setImageBitmap(bm);
                img_photo_2.setBackgroundColor(Color.TRANSPARENT);
                break;
            case SELECT_PHOTO_3:
                photo_3 = selectedImagePath;
                img_photo_3.setImageBitmap(bm);
                img_photo_3.setBackgroundColor(Color.TRANSPARENT);
                break;
            case SELECT_PHOTO_4:
                photo_4 = selectedImagePath;
                img_photo_4.setImageBitmap(bm);
                img_photo_4.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    /**
     * Shows a custom toast: errors use the red layout for a long time and others the blue layout
     * for a short time, placed bottom-centre 175 pixels up.
     */
    public void Toast(int msgId, boolean error) {
        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View toastView = inflater.inflate(
                error
                        ? R.layout.toast_red
                        : R.layout.toast_blue, null);
        TextView txt_toast = (TextView) toastView.findViewById(R.id.txt_toast);
        txt_toast.setText(getResources().getString(msgId));
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 175);
        toast.setDuration(error?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
        toast.show();
    }
}
