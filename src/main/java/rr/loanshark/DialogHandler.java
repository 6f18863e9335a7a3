package rr.loanshark;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows yes/no confirmations. Only the positive answer runs the given action.
 */
public class DialogHandler {

    public void Confirm(Activity act, String title, String message, String cancelText, String okText,
                        final Runnable onOk) {
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onOk.run();
                    }
                })
                // A null listener only closes the dialog.
                .setNegativeButton(cancelText, null)
                .show();
    }
}
