/*
 * Runs in the background and checks the active loans from DatabaseHandler at an interval read from
 * setting 9, in minutes, posting a notification for each loan whose return date has passed.
 * onCreate builds a Timer whose task hands each check to a Handler, so the database reads and
 * notifications run on the thread that created the service. onDestroy cancels that Timer. Each
 * notification opens NotificationActivity with the loan id. Its light, sound and vibration follow
 * the loan's flags, and setting 10 picks the sound.
 */
package rr.loanshark;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoanSharkService extends Service {

    private final IBinder mBinder = new LocalBinder();
    DatabaseHandler dbHandler;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    boolean hasVibrator = false;
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /* The int is either START_STICKY, START_NOT_STICKY or START_REDELIVER_INTENT */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // START_STICKY asks the system to recreate the service after it is killed, and that runs
        // onCreate again and rebuilds the Timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        // Stopping the service (SettingsActivity restarts it with a new delay) ends its checks.
        timer.cancel();
    }

    @Override
    public void onCreate(){
        // The vibrator is checked once at creation, and a loan's vibrate flag is honoured only
        // when the device reports one.
        hasVibrator = ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();

        dbHandler = new DatabaseHandler(this);
        int timeInterval = dbHandler.getSetting(9).getValueInteger();

        // Check if any Loans have expired every X minutes
        int delayInterval = timeInterval * 60000;
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask(){
            @Override
            public void run() {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        List<Loan> ActiveLoans = dbHandler.getActiveLoans();
                        for (int i=0; i<ActiveLoans.size(); i++) {
                            Loan loan = ActiveLoans.get(i);
                            // A return date that cannot be parsed drops only that loan from this
                            // round, and the remaining loans are still checked.
                            try {
                                Date LoanDate = sdf.parse(loan.getLoan_returndate());
                                if (LoanDate.before(new Date())) {
                                    SendNotification(loan);
                                }
                            } catch (ParseException e) { }
                        }
                    }
                });
            }
        };

        // A delay of 0 runs the first check at once, and the check then repeats every
        // delayInterval until the timer is cancelled.
        timer.schedule(doAsynchronousTask, 0, delayInterval);
    }

    private void SendNotification(Loan loan) {

        Item item = dbHandler.getItem(loan.getLoan_item());

        Intent resultIntent = new Intent(this, NotificationActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", loan.getId());
        resultIntent.putExtras(b);
        // The request code comes from the clock, so each posting gets its own PendingIntent
        // instead of reusing an earlier one that holds another loan's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

        mBuilder.setContentTitle(item.getName() + " " + this.getResources().getString(R.string.ntf_item_returned));
        mBuilder.setContentText( (loan.getLoan_type() == 0 ? this.getResources().getString(R.string.ntf_item_from) : this.getResources().getString(R.string.ntf_item_to)) + " " + String.valueOf(loan.getName()));
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);
        // Every timer round posts each overdue loan again under the same loan id, so the
        // notification is replaced in place. Only-alert-once stops those updates from sounding or
        // vibrating again while the notification is still showing.
        mBuilder.setOnlyAlertOnce(true);

        if (loan.getLight() == 1) {
            mBuilder.setLights(Color.MAGENTA, 2000, 2000);
        }
        // The sound is cleared first so that a loan with its sound flag off stays silent.
        mBuilder.setSound(null);
        if (loan.getSound() == 1) {
            mBuilder.setSound(LoadNotificationSound());
        }
        if (loan.getVibrate() == 1 && hasVibrator){
            // The pattern starts at once, vibrates 1 s, pauses 1 s, vibrates 1 s and pauses 1 s.
            mBuilder.setVibrate(new long[]{0, 1000, 1000, 1000, 1000});
        }

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(loan.getId(), mBuilder.build());

    }

    private Uri LoadNotificationSound(){

        Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;

        /* Load Notification Sound from SQL table */

        int Index = dbHandler.getSetting(10).getValueInteger();

        // Setting value 1 picks the sound bundled as R.raw.notification, and 0 or any other value
        // falls back to the system default notification sound.
        switch (Index){
            case 0: sound = Settings.System.DEFAULT_NOTIFICATION_URI;
                break;
            case 1: sound = Uri.parse("android.resource://" + getPackageName()+ "/" + R.raw.notification);
                break;
            default: sound = Settings.System.DEFAULT_NOTIFICATION_URI;
                break;
        }

        return sound;
    }

    /**
     * Posts a plain notification that shows the given text and opens MainActivity. It uses the
     * fixed id 123, so each call replaces the previous one.
     */
    private void TestNotification(String msg) {

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        Notification noti = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(msg)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Test Notification")
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(123, noti);
    }

    /**
     * Binder
     */
    public class LocalBinder extends Binder {
        /**
         * Lets a client bound in the same process get the running service instance directly.
         */
        LoanSharkService getService() {
            return LoanSharkService.this;
        }
    }
}
