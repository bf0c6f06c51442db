/*
 * Handles the reminder alarm broadcast. It wakes the screen briefly and reads the reminder day and
 * hour from default preferences. When reminders are on, it shows a notification and schedules this
 * receiver again for that day and hour next month. When they are off, it only shows a toast and
 * sets no new alarm, so the chain of monthly alarms stops.
 */
package com.rentalix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;

public class TimeNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock times out after 5000 ms, so no explicit release call is needed.
        if (!powermanager.isScreenOn()) {
            PowerManager.WakeLock wl = powermanager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(5000);
        }

        // Passing false applies the settings XML defaults only if they were never applied, so the
        // user's choices are kept.
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String day="23";
        String hour="8";
        // Day and hour are stored as strings, with "23" and "8" used when a key is missing. A
        // non-numeric value throws NumberFormatException.
        day=mySharedPreferences.getString("day", day);
        hour=mySharedPreferences.getString("hour", hour);

        String txt = "";
        Toast myToast;
        if (mySharedPreferences.getBoolean("notif", false)) {

            Calendar cal = Calendar.getInstance();
            cal.getTime();
            // The day and hour are set in the current month, then moved one month on. For example,
            // day 23 and hour 8 give an alarm on the 23rd of the next month at 08:00:00.
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.add(Calendar.MONTH, 1);

            // Minutes are not padded, so 20:00 shows as "20:0".
            txt="Напоминания включены на:" + cal.get(Calendar.DATE) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
            Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();

            txt="Необходимо передать показания счётчиков.";
            Intent intentNotification = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent;
            int flag;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            pendingIntent = PendingIntent.getActivity(context, 0, intentNotification, flag);
            erkc.showNotification(context,"Напоминание",txt,"count");
            Intent intent1 = new Intent(context, TimeNotification.class);
            // The broadcast PendingIntent uses request code 0 and the same target as the earlier
            // alarm, so cancel removes that alarm before set registers the next one.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent1, flag);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            pi = PendingIntent.getBroadcast(context, 0, intent1, flag);
            // RTC_WAKEUP fires at the wall-clock time even while the device sleeps. On newer
            // Android versions set may deliver it inexactly.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            myToast = Toast.makeText(context, "Необходимо передать показания счётчиков...", Toast.LENGTH_LONG);
        } else {
            myToast = Toast.makeText(context, "Напоминания отключены", Toast.LENGTH_SHORT);
        }
        myToast.show();
    }
}
