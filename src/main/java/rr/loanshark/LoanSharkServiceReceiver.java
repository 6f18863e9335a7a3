/*
 * Starts LoanSharkService whenever this receiver gets a broadcast, so the overdue-loan checks run
 * without the app being opened.
 */
package rr.loanshark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoanSharkServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent service = new Intent(context, LoanSharkService.class);

        context.startService(service);

    }
}
