/*
 * After the device boots, re-arms the monthly reminder alarm from the "notif", "day" and "hour"
 * settings, or only reports that reminders are off. The alarm sends one broadcast to
 * TimeNotification at the next occurrence of the chosen day and hour, and a toast shows that time.
 * Defaults from R.xml.settings are applied first, so unset values read the same as on the settings
 * screen.
 */
package com.rentalix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;

public class onBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // false writes the defaults only if they were never applied, so the user's choices are
            // kept.
            PreferenceManager.setDefaultValues(context, R.xml.settings, false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Both values are stored as strings and parsed as integers; a non-numeric value throws
            // NumberFormatException.
            String day = prefs.getString("day", "23");
            String hour = prefs.getString("hour", "8");
            if (prefs.getBoolean("notif", false)) {
                Calendar reminder = Calendar.getInstance();

                // getTime() makes the calendar compute its fields from now before the sets below.
                reminder.getTime();
                // The calendar is lenient, so a day past the month's end rolls over: day 31 in a
                // 30-day month becomes the 1st of the next.
                reminder.set(Calendar.DATE,Integer.parseInt(day));
                reminder.set(Calendar.HOUR_OF_DAY,Integer.parseInt(hour));
                reminder.set(Calendar.MINUTE,0);
                reminder.set(Calendar.SECOND,0);
                // next month only when this month's reminder has passed
                if (Calendar.getInstance().after(reminder)) {
                    // Example: booting on the 25th with day 23 and hour 8 gives the 23rd of next
                    // month at 8:00; booting on the 20th keeps this month.
                    reminder.add(Calendar.MONTH, +1);
                }
                // MONTH is zero-based, hence the +1; the minute prints as "0", not "00".
                Toast.makeText(context, "Напоминания включены на:" + reminder.get(Calendar.DATE) + "." + (reminder.get(Calendar.MONTH) + 1) + "." + reminder.get(Calendar.YEAR) + " " + reminder.get(Calendar.HOUR_OF_DAY) + ":" + reminder.get(Calendar.MINUTE), Toast.LENGTH_SHORT).show();
                int flags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                Intent i = new Intent(context, TimeNotification.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,i,flags);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling and then setting leaves exactly one pending reminder for this
                // broadcast; from Android 4.4 set is inexact, so delivery may be delayed.
                am.cancel(pendingIntent);
                pendingIntent = PendingIntent.getBroadcast(context, 0,i,flags);
                am.set(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), pendingIntent);
            } else {
                Toast.makeText(context, "Напоминания отключены", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
