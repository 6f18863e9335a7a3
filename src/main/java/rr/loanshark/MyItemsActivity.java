/*
 * Lists the stored items and serves two flows set by NewLoanActivity.isactive. While a loan is
 * being created, tapping an item not on loan copies it into NewLoanActivity and closes this
 * screen. Otherwise a tap opens NewItemActivity to edit the item. LoadItemsInBackground resets the
 * list and starts FillItemsTask, which reads the items off the UI thread and adds them one by one.
 * Each row offers delete for items not on loan, or opens the item's active loan.
 */
package rr.loanshark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyItemsActivity extends AppCompatActivity {

    ListView itemListView;
    private List<Item> items;
    private ItemAdapter itemsAdapter;
    /**
     * This is the folder for photos the app created itself. On delete, only photo paths that
     * contain this folder's path are removed from storage, so pictures stored elsewhere are left
     * alone.
     */
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LoanShark");

    DatabaseHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myitems);

        dbHandler = new DatabaseHandler(getApplicationContext());

        itemListView = (ListView)findViewById(R.id.lst_items);
        LoadItemsInBackground();

    }

    /**
     * A new list and adapter are made on every call, so a reload after a delete starts empty and
     * is refilled from the database instead of being edited in place.
     */
    private void LoadItemsInBackground() {

        items = new ArrayList<>();
        items.clear();
        itemsAdapter = new ItemAdapter(this, items);
        itemListView.setAdapter(itemsAdapter);

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int index, long arg) {

                // The id is read back from the row's txt_item_id view, which getView fills from
                // the bound item, instead of from the position.
                String txt_item_id = ((TextView) v.findViewById(R.id.txt_item_id)).getText().toString();
                String txt_item = ((TextView) v.findViewById(R.id.txt_item)).getText().toString();
                // When the item is on loan, checkItem's result is used as the loan id. A negative
                // value means the item is not on loan.
                int loan_id = dbHandler.checkItem(Integer.parseInt(txt_item_id));

                if (NewLoanActivity.isactive) {
                    /* Trying to loan out again */
                    if (loan_id < 0) {
                        // Writes straight into NewLoanActivity's static views, so the picked item
                        // shows there when this screen finishes and that one comes back.
                        NewLoanActivity.txt_item_id.setText(txt_item_id);
                        NewLoanActivity.txt_item.setText(txt_item);

                        finish();
                    } else {
                        Toast(R.string.msg_item_onloan, true);
                    }
                } else {
                    /* Trying to edit item */
                    Intent intent = new Intent(MyItemsActivity.this, NewItemActivity.class);
                    Bundle b2 = new Bundle();
                    b2.putInt("id", Integer.parseInt(txt_item_id));
                    b2.putBoolean("myitems", true);
                    intent.putExtras(b2);
                    startActivity(intent);

                    finish();
                }
            }
        });

        new FillItemsTask().execute();
    }

    public class ItemAdapter extends BaseAdapter {
        private List<Item> items;

        public ItemAdapter(Activity context, List<Item> items) {
            super();
            this.items = items;
        }

        public void add(Item item) {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, and the item's database id lives in the row's
            // txt_item_id view.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder, so each branch below sets both views of every
            // visible/gone pair and registers the button listener again. Without that, a row could
            // show the previous item's photo or buttons.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_item, parent, false);
                holder = new ViewHolder();
                holder.txt_item_id = (TextView) convertView.findViewById(R.id.txt_item_id);
                holder.txt_item = (TextView) convertView.findViewById(R.id.txt_item);
                holder.img_photo_x = (ImageView) convertView.findViewById(R.id.img_photo_x);
                holder.img_photo_c = (ImageView) convertView.findViewById(R.id.img_photo_c);
                holder.ibtn_delete_item = (ImageButton) convertView.findViewById(R.id.ibtn_delete_item);
                holder.ibtn_item_onloan = (ImageButton) convertView.findViewById(R.id.ibtn_item_onloan);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Item item = items.get(position);

            // Queried on each bind, so a row's buttons reflect the item's loan state at the time
            // the row is drawn.
            final int loan_id = dbHandler.checkItem(item.getId());

            holder.txt_item_id.setText(String.valueOf(item.getId()));
            holder.txt_item.setText(item.getName());

            String photo_1 = item.getPhoto_1();
            // Only the first photo is shown in the list. Without one, the img_photo_c view is
            // shown instead.
            if (!TextUtils.isEmpty(photo_1)) {
                Bitmap bm = BitmapDecoder.DecodeSampledBitmapFromFile(photo_1, 100, 50);
                holder.img_photo_x.setImageBitmap(bm);
                holder.img_photo_x.setVisibility(View.VISIBLE);
                holder.img_photo_c.setVisibility(View.GONE);
            } else {
                holder.img_photo_x.setVisibility(View.GONE);
                holder.img_photo_c.setVisibility(View.VISIBLE);
            }

            if (loan_id < 0) {
                holder.ibtn_item_onloan.setVisibility(View.GONE);
                holder.ibtn_delete_item.setVisibility(View.VISIBLE);
                holder.ibtn_delete_item.setTag(position);
                // The listener captures this bind's item, so a recycled row deletes the item it
                // currently shows. DeleteItemConfirmed is handed to the dialog as its confirm
                // action.
                holder.ibtn_delete_item.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        DialogHandler dialog = new DialogHandler();
                        dialog.Confirm(MyItemsActivity.this,
                                getResources().getString(R.string.dlg_itemdelete_title),
                                getResources().getString(R.string.dlg_itemdelete_message),
                                getResources().getString(R.string.dlg_no),
                                getResources().getString(R.string.dlg_yes),
                                DeleteItemConfirmed(item));
                    }
                });
            } else {
                holder.ibtn_delete_item.setVisibility(View.GONE);
                holder.ibtn_item_onloan.setVisibility(View.VISIBLE);
                holder.ibtn_item_onloan.setTag(position);
                holder.ibtn_item_onloan.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyItemsActivity.this, NewLoanActivity.class);
                        Bundle b2 = new Bundle();
                        // Opens the loan that holds this item, passing its loan id, and closes the
                        // list.
                        b2.putInt("id", loan_id);
                        b2.putBoolean("myitems", true);
                        intent.putExtras(b2);
                        startActivity(intent);

                        finish();
                    }
                });
            }

            return convertView;
        }

        class ViewHolder {
            TextView txt_item_id;
            TextView txt_item;
            ImageView img_photo_x;
            ImageView img_photo_c;
            ImageButton ibtn_delete_item;
            ImageButton ibtn_item_onloan;
        }
    }

    /**
     * Returns the deletion as a Runnable so the confirm dialog can run it later. Each of the four
     * photo paths is removed from storage only when it is non-empty and inside mediaStorageDir.
     * For example, an item with photo_1 in that folder and photo_2 from elsewhere loses only the
     * first file. Then the database row is deleted and the list is rebuilt.
     */
    public Runnable DeleteItemConfirmed(final Item item){
        return new Runnable() {
            @Override
            public void run() {

                String photo_1 = item.getPhoto_1();
                if (!TextUtils.isEmpty(photo_1)) {
                    if (photo_1.contains(mediaStorageDir.getAbsolutePath())) {
                        File photo1 = new File(photo_1);
                        photo1.delete();
                    }
                }

                String photo_2 = item.getPhoto_2();
                if (!TextUtils.isEmpty(photo_2)) {
                    if (photo_2.contains(mediaStorageDir.getAbsolutePath())) {
                        File photo2 = new File(photo_2);
                        photo2.delete();
                    }
                }

                String photo_3 = item.getPhoto_3();
                if (!TextUtils.isEmpty(photo_3)) {
                    if (photo_3.contains(mediaStorageDir.getAbsolutePath())) {
                        File photo3 = new File(photo_3);
                        photo3.delete();
                    }
                }

                String photo_4 = item.getPhoto_4();
                if (!TextUtils.isEmpty(photo_4)) {
                    if (photo_4.contains(mediaStorageDir.getAbsolutePath())) {
                        File photo4 = new File(photo_4);
                        photo4.delete();
                    }
                }

                // The reload must come after the database delete, otherwise the removed item would
                // be read back.
                dbHandler.deleteItem(item);

                LoadItemsInBackground();

                Toast(R.string.msg_item_delete, false);
            }
        };
    }

    /**
     * doInBackground reads all items off the UI thread and publishes each one. onProgressUpdate
     * then runs on the UI thread and adds it through ItemAdapter.add, whose notifyDataSetChanged
     * makes the rows appear one by one.
     */
    class FillItemsTask extends AsyncTask<Void, Item, Void> {

        @Override
        protected Void doInBackground(Void... unused) {

            List<Item> items = dbHandler.getItems();

            for(Item item: items) {
                publishProgress(item);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Item... item) {
            // Uses whichever adapter the list holds when the update arrives, which is the one
            // LoadItemsInBackground installed last.
            ItemAdapter adapter = (ItemAdapter) itemListView.getAdapter();
            adapter.add(item[0]);
        }

        @Override
        protected void onPostExecute(Void unused) {
        }
    }

    /**
     * Opens NewItemActivity with the myitemsnew extra set and closes this list, so the list is
     * rebuilt when it is opened again.
     */
    public void NewItem(View v){
        Intent intent = new Intent(MyItemsActivity.this, NewItemActivity.class);
        Bundle b2 = new Bundle();
        b2.putBoolean("myitemsnew", true);
        intent.putExtras(b2);
        startActivity(intent);

        finish();
    }

    public void CancelMyItems(View v){
        finish();
    }


    /**
     * Shows a custom toast at the bottom centre, raised 175 px. Errors get the red layout and long
     * duration, and other messages get the blue layout and short duration.
     */
    public void Toast(int msgId, boolean error) {

        Context context   = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View toastView = inflater.inflate( error ? R.layout.toast_red : R.layout.toast_blue, null);
        TextView textView = (TextView) toastView.findViewById(R.id.txt_toast);
        textView.setText(getResources().getString(msgId));
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 175);
        toast.setDuration( error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
        toast.show();
    }
}
