/*
 * Lists the user's loans from DatabaseHandler.getLoans, filtered by two toggle buttons, and opens
 * a tapped loan in NewLoanActivity. Each load, at start or from FilterLoans, builds a fresh empty
 * list and LoanAdapter, binds them to the ListView, and starts a FillLoansTask. The task reads the
 * database off the UI thread and hands each loan back through publishProgress, so the adapter's
 * list is only ever changed on the UI thread. While binding a row, LoanAdapter fetches the loan's
 * item from the database for its name and photo, and marks overdue return dates in red.
 */
package rr.loanshark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyLoansActivity extends AppCompatActivity {

    DatabaseHandler dbHandler;
    ListView loanListView;
    private LoanAdapter loansAdapter;
    private List<Loan> loans;
    ToggleButton tbtn_loans_status;
    ToggleButton tbtn_loans_type;
    /**
     * Must match the stored return date text exactly, or parsing fails and the overdue colouring
     * is skipped.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myloans);

        dbHandler = new DatabaseHandler(getApplicationContext());
        loanListView = (ListView) findViewById(R.id.lst_loans);
        tbtn_loans_status = (ToggleButton) findViewById(R.id.tbtn_loans_status);
        tbtn_loans_type = (ToggleButton) findViewById(R.id.tbtn_loans_type);

        LoadLoansInBackground();
    }

    /**
     * Has the public single-View-parameter form that an XML onClick attribute needs, and reloads
     * with the toggles' current states.
     */
    public void FilterLoans(View v) {

        LoadLoansInBackground();

    }

    private void LoadLoansInBackground() {

        loans = new ArrayList<Loan>();
        loans.clear();

        // A new adapter per load, so rows from a filter in progress are dropped when the list view
        // switches to the next adapter.
        loansAdapter = new LoanAdapter(this,loans);
        loanListView.setAdapter(loansAdapter);

        loanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The loan id is read back from the row's text, which getView fills for every loan.
                String txt_loan_id = ((TextView)view.findViewById(R.id.txt_loan_id)).getText().toString();

                Intent intent = new Intent(MyLoansActivity.this, NewLoanActivity.class);

                Bundle extras = new Bundle();
                extras.putInt("id", Integer.parseInt(txt_loan_id));
                extras.putBoolean("myloans", true);
                intent.putExtras(extras);

                startActivity(intent);
                // Finishing removes this list from the back stack, so leaving the loan screen does
                // not come back here.
                finish();
            }
        });

        // Status checked sends 1, unchecked 0. Type is inverted: checked sends 0, unchecked 1.
        new FillLoansTask().execute(
                tbtn_loans_status.isChecked()?1:0,
                tbtn_loans_type.isChecked()?0:1);
    }

    class FillLoansTask extends AsyncTask<Integer, Loan, Void> {

        // The adapter set by the load that started this task, so a later filter's list never
        // gets this task's rows.
        private final LoanAdapter adapter = loansAdapter;

        @Override
        protected Void doInBackground(Integer... params) {

            List<Loan> dbLoans = dbHandler.getLoans(params[0],params[1]);

            for (Loan loan : dbLoans) {
                // Each loan goes to onProgressUpdate on the UI thread one at a time, so rows
                // appear as they are read.
                publishProgress(loan);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
        }

        @Override
        protected void onProgressUpdate(Loan ... loan) {

            adapter.add(loan[0]);
        }
    }

    public class LoanAdapter extends BaseAdapter {

        private List<Loan> loans;

        public LoanAdapter(Activity context, List<Loan> loans) {
            super();
            this.loans = loans;
        }

        public void add(Loan loan) {
            this.loans.add(loan);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return loans.size();
        }

        @Override
        public Object getItem(int position) {
            return loans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position, not the loan id, which is why the click listener reads the id from
            // the row text.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;

            // Only new rows are inflated and get their views looked up once into a ViewHolder
            // stored as the tag. Recycled rows reuse that holder.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.listview_loan, parent, false);
                holder = new ViewHolder();
                holder.txt_loan_id = (TextView) view.findViewById(R.id.txt_loan_id);
                holder.txt_item = (TextView) view.findViewById(R.id.txt_item);
                holder.txt_details = (TextView) view.findViewById(R.id.txt_details);
                holder.img_photo_x = (ImageView)view.findViewById(R.id.img_photo_x);
                holder.img_photo_c = (ImageView)view.findViewById(R.id.img_photo_c);
                holder.tbl_loan = (TableLayout)view.findViewById(R.id.tbl_loan);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Loan loan = loans.get(position);

            // A database lookup runs on every getView call. If the item is not found, the row
            // keeps this loan's id with empty texts and the placeholder photo.
            Item item = dbHandler.getItem(loan.getLoan_item());

            if (item != null) {

                holder.txt_loan_id.setText(String.valueOf(loan.getId()));
                holder.txt_item.setText(item.getName());
                // Keeps the first 16 characters of the stored date, which under sdf's pattern ends
                // at the minutes. Loan type 0 shows the loaned-from label and any other value the
                // loaned-to label.
                holder.txt_details.setText(loan.getLoan_returndate().substring(0,16) + "\n" +
                        ((loan.getLoan_type()==0)?getResources().getText(R.string.lbl_loanedfrom):getResources().getText(R.string.lbl_loanedto)) +
                        " " + loan.getName());

                String photo_1 = item.getPhoto_1();

                if (!TextUtils.isEmpty(photo_1)) {

                    // Requests a small thumbnail of the item's first photo. img_photo_c is shown
                    // in its place when there is no photo.
                    Bitmap bm = BitmapDecoder.DecodeSampledBitmapFromFile(photo_1,100,50);

                    holder.img_photo_x.setImageBitmap(bm);
                    holder.img_photo_x.setVisibility(View.VISIBLE);
                    holder.img_photo_c.setVisibility(View.GONE);
                } else {
                    holder.img_photo_x.setVisibility(View.GONE);
                    holder.img_photo_c.setVisibility(View.VISIBLE);
                }

                // A recycled row may still be red, so the details first take txt_item's colour.
                holder.txt_details.setTextColor(holder.txt_item.getTextColors());
                try {
                    // A return date that does not match sdf throws ParseException and keeps that
                    // colour. The comparison includes the time of day, so a return time
                    // earlier today already shows red.
                    Date returndate = sdf.parse(loan.getLoan_returndate());
                    Date today = new Date();

                    //keep in mind that today's date has time
                    if (returndate.before(today)) {
                        holder.txt_details.setTextColor(Color.RED);
                    }
                } catch (ParseException e) {

                }
            } else {
                holder.txt_loan_id.setText(String.valueOf(loan.getId()));
                holder.txt_item.setText("");
                holder.txt_details.setText("");
                holder.img_photo_x.setVisibility(View.GONE);
                holder.img_photo_c.setVisibility(View.VISIBLE);
            }
            return view;
        }

        class ViewHolder {
            TextView txt_loan_id;
            TextView txt_item;
            TextView txt_details;
            ImageView img_photo_x;
            ImageView img_photo_c;
            TableLayout tbl_loan;
        }
    }

    /**
     * Closes the list without other action, also in the single-View-parameter onClick form.
     */
    public void CancelMyLoans(View v) {

        finish();
    }

}
