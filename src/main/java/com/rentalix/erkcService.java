/*
 * Background service that posts a notification titled with the current date, first an hour after
 * it is created and then every hour, opening MainActivity when tapped. A java.util.Timer runs
 * attentionTask on its own thread. Every notification uses startMessageId, so each one replaces
 * the last, and both creation and destruction cancel it. Binding returns an empty LocalBinder, and
 * START_STICKY asks the system to restart the service after it is killed.
 */
package com.rentalix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class erkcService extends Service {
    private NotificationManager notificationManager;

    /**
     * Fixed id 101, shared by notify and both cancel calls.
     */
    private int startMessageId = 101;

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IBinder binder = new LocalBinder();
    private final Timer timer = new Timer("attention_timer");
    private TimerTask attentionTask = new TimerTask() {
        public void run() {
            Date date = new Date();
            // Runs on the timer's thread; getDateFormat follows the user's locale and date
            // settings.
            DateFormat df = android.text.format.DateFormat.getDateFormat(erkcService.this.getApplicationContext());
            String dateString = df.format(date);
            showAttentionNotification(dateString);
        }
    };

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        super.onCreate();

        // Clears a notification left from an earlier run before the timer starts.
        notificationManager.cancel(startMessageId);

        // Display notification once in one hour
        new Thread(
                new Runnable() {
                    public void run() {
                        // The helper thread only schedules and exits. 1000 * 60 * 60 = 3,600,000
                        // ms, computed in long, gives one hour for both the first delay and the
                        // period; at fixed rate, late runs are caught up.
                        timer.scheduleAtFixedRate(erkcService.this.attentionTask, (1000L * 60L * 60L), (1000L * 60L * 60L));
                    }
                }).start();
    }

    @Override
    public void onDestroy() {
        // A cancelled Timer cannot be scheduled again, so no later run happens for this instance.
        timer.cancel();
        notificationManager.cancel(startMessageId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    private void showAttentionNotification(String label) {
        final Context context = this.getApplicationContext();
        int icon = R.drawable.ic_launcher;
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), flags);
        Resources res = context.getResources();

        Notification.Builder builder = new Notification.Builder(context);
        // from Android 8 a notification shows only in a channel: the app's one
        erkc.createNotificationChannel(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("erkc_notification");
        }
        builder.setContentIntent(contentIntent)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                .setTicker(this.getText(R.string.local_service_started))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(label + " " + this.getText(R.string.local_service_started))
                .setContentText(this.getText(R.string.local_service_label))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);
        // getNotification() builds the same Notification as build(); FLAG_ONGOING_EVENT is then
        // set on it so the user cannot swipe it away.
        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(startMessageId, notification);
    }
}
