/*
 * Robolectric tests of the app's reminders and notifications: the settings screen enabling day and
 * hour, the monthly reminder alarm and its rescheduling at boot, the hourly ongoing service
 * notification, push messages and tokens, and the notifications screen with its badge and swipe
 * removal. Each test writes preferences straight into the default SharedPreferences, calls
 * receivers and services directly, and reads the outcome through Robolectric's shadows of
 * NotificationManager, AlarmManager and Toast. The reminder() helper turns the next scheduled
 * alarm into day, hour and months ahead, so the assertions hold whatever today's date is.
 */
package com.rentalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import R.SwipeCallback;

public class NotificationTest extends AppTest {
    /**
     * JUnit builds a new instance for every test, so both fields always refer to the current
     * test's application and its notification shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void reminders(boolean on, String day, String hour) {
        // commit() writes synchronously, so nothing is left pending when the receiver under test
        // reads these preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notif", on).putString("day", day).putString("hour", hour).commit();
    }

    /** The reminder alarm as day, hour and months from now; null when none is set. */
    private int[] reminder() {
        // peekNextScheduledAlarm reads the alarm without removing it, so reminder() can be called
        // several times in a row and gives the same alarm each time.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        if (alarm == null) return null;
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        Calendar now = Calendar.getInstance();
        // This counts calendar months, not elapsed time: an alarm on 1 January seen on 31 December
        // gives 1 * 12 + 0 - 11 = 1.
        int months = (at.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + at.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        return new int[] {at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), months};
    }

    /**
     * Builds a push message's data map; my_action picks the kind of notification, pay or count in
     * these tests.
     */
    private static Map<String, String> data(String title, String body, String action) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        data.put("my_action", action);
        return data;
    }

    @Test
    public void settingsEnableDayAndHourOnlyWithReminders() {
        // Reminders start off in a fresh preference store, so day and hour begin disabled; a
        // single click on the checkbox must both store true and enable them.
        setting screen = Robolectric.buildActivity(setting.class).setup().get();
        CheckBoxPreference notif = (CheckBoxPreference) screen.findPreference("notif");
        assertFalse(screen.findPreference("day").isEnabled());
        assertFalse(screen.findPreference("hour").isEnabled());
        notif.performClick(screen.getPreferenceScreen());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notif", false));
        assertTrue(screen.findPreference("day").isEnabled());
        assertTrue(screen.findPreference("hour").isEnabled());
    }

    @Test
    public void reminderAlarmNotifiesAndSetsNextMonth() {
        // Reminders on for day 23 at 20:00; receiving the alarm shows the reminder notification
        // and schedules the next one.
        reminders(true, "23", "20");
        new TimeNotification().onReceive(app, new Intent(app, TimeNotification.class));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // The minutes are not padded, so 20:00 appears as 20:0; the month is Calendar's zero-based
        // value plus one, so a test run in November expects 11 + 1 = 12.
        assertTrue(ShadowToast.showedToast("Напоминания включены на:23." + (next.get(Calendar.MONTH) + 1) + "."
                + next.get(Calendar.YEAR) + " 20:0"));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Напоминание", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals("Передать показания", shown.actions[0].title.toString());
        // A month difference of 1 shows the next alarm always goes one month on, even when the
        // 23rd of this month is still ahead.
        assertEquals(23, reminder()[0]);
        assertEquals(20, reminder()[1]);
        assertEquals(1, reminder()[2]);
    }

    @Test
    public void reminderAlarmWithRemindersOffOnlySaysSo() {
        // With reminders off, the receiver only shows a toast: no notification is posted and no
        // alarm is set, so reminder() returns null.
        reminders(false, "23", "8");
        new TimeNotification().onReceive(app, new Intent(app, TimeNotification.class));
        assertEquals("Напоминания отключены", ShadowToast.getTextOfLatestToast());
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertNull(reminder());
    }

    @Test
    public void bootSetsTheComingReminderOnlyWhenOn() {
        // the 1st at 0:00 has always passed this month
        reminders(true, "1", "0");
        // A package-replaced intent schedules nothing; only ACTION_BOOT_COMPLETED sets the alarm.
        new onBootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(reminder());
        // Because that moment is gone, boot moves the reminder to the 1st of next month, giving
        // day 1, hour 0 and months 1.
        new onBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, reminder()[0]);
        assertEquals(0, reminder()[1]);
        assertEquals(1, reminder()[2]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Напоминания включены на:1."));

        // an hour from now is still to come: that reminder is kept
        Calendar soon = Calendar.getInstance();
        // An hour ahead can fall on tomorrow or in the next month, so the expected day and month
        // count are taken from soon, not from now.
        soon.add(Calendar.HOUR_OF_DAY, 1);
        Calendar now = Calendar.getInstance();
        reminders(true, "" + soon.get(Calendar.DAY_OF_MONTH), "" + soon.get(Calendar.HOUR_OF_DAY));
        new onBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(soon.get(Calendar.DAY_OF_MONTH), reminder()[0]);
        assertEquals(soon.get(Calendar.HOUR_OF_DAY), reminder()[1]);
        // The month count is normally 0, since boot keeps a reminder that is still to come; at
        // 23:30 on 31 March, soon is 1 April 0:30 and the count is 1.
        assertEquals((soon.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + soon.get(Calendar.MONTH) - now.get(Calendar.MONTH), reminder()[2]);
    }

    @Test
    public void serviceShowsHourlyOngoingNotificationAndBinds() {
        erkcService service = Robolectric.buildService(erkcService.class).create().get();
        // create() runs only onCreate; the Runnable in the field attentionTask is fetched by
        // reflection and run once, instead of waiting for its schedule.
        org.robolectric.util.ReflectionHelpers.<Runnable>getField(service, "attentionTask").run();
        // The ongoing notification has id 101, and its channel must already be registered with
        // NotificationManager, which Android 8 and later require before a notification is posted.
        Notification shown = notifications.getNotification(101);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId()));
        // The title begins with today's date in the device's short date format, so the expected
        // text is built the same way instead of being written out.
        String date = android.text.format.DateFormat.getDateFormat(app).format(new java.util.Date());
        assertEquals(date + " служба запущена", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(service.onBind(new Intent(app, erkcService.class)) instanceof erkcService.LocalBinder);
    }

    @Test
    public void pushMessagesShowPayAndCountNotificationsAndKeepCards() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Both messages post under id 0, so the second replaces the first in NotificationManager;
        // that is why each one is read back straight after it arrives.
        service.onMessageReceived(new RemoteMessage(data("Счёт за ноябрь", "К оплате 830.00", "pay"), null));
        Notification pay = notifications.getNotification(0);
        assertEquals(R.drawable.credit_card, pay.getSmallIcon().getResId());
        assertEquals("Оплатить", pay.actions[0].title.toString());
        assertEquals("К оплате 830.00", pay.extras.getString(Notification.EXTRA_TEXT));

        // This message's data holds only my_action, so its title and body come from the
        // notification payload.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("my_action", "count"),
                new RemoteMessage.Notification("Показания", "Передайте до 25 числа")));
        Notification count = notifications.getNotification(0);
        assertEquals("Показания", count.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Передать показания", count.actions[0].title.toString());
        // the second message carries data too, so it shows a data notification and its own
        assertEquals(3, erkc.readList(app, "cards").size());
        // Entry 0 still holds the first message's title, so cards from later messages are stored
        // after earlier ones.
        assertEquals("Счёт за ноябрь", erkc.readList(app, "cards").get(0)[0]);
    }

    @Test
    public void newPushTokenGoesWithTheNextRequest() {
        ((erkc) app).setLicense("1001");
        ((erkc) app).setPassword("secret");
        // The new token is kept by the app and sent with its next request; fetching the login
        // address makes that request, after which the test server holds token-2 for account 1001.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        erkc.fetchUrl(app.getString(R.string.WWWPath_login));
        assertEquals("token-2", server.token("1001"));
    }

    /**
     * The badge is the alertcount TextView inside the action view of the toolbar's notification
     * menu item.
     */
    private static TextView badge(View_Notification screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.notification_button).getActionView().findViewById(R.id.alertcount);
    }

    @Test
    public void notificationsScreenListsCardsAndSwipeRemovesOne() {
        // Both cards are stored before the screen is built, so it lists them as soon as it is set
        // up.
        erkc.showNotification(app, "Счёт за ноябрь", "К оплате 830.00", "pay");
        erkc.showNotification(app, "Напоминание", "Передайте показания", "count");
        View_Notification screen = Robolectric.buildActivity(View_Notification.class).setup().get();
        settle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtTitle);
        // A card shows its title and body on two lines of the one txtTitle view.
        assertEquals("Счёт за ноябрь\nК оплате 830.00", first.getText().toString());
        assertEquals("2", badge(screen).getText().toString());
        assertEquals(View.VISIBLE, badge(screen).getVisibility());

        // The swipe callback is called directly instead of acting out a gesture; a left swipe on
        // the top card removes it from the adapter, from the stored cards and from the badge
        // count, which leaves the second card first.
        new SwipeCallback((CardAdapter) list.getAdapter()).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1", badge(screen).getText().toString());
        assertEquals("Напоминание", erkc.readList(app, "cards").get(0)[0]);

        // A right swipe removes a card too; with no cards left the badge becomes INVISIBLE, not
        // GONE, the same state as a screen opened with no cards.
        new SwipeCallback((CardAdapter) list.getAdapter()).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        settle();
        assertEquals(View.INVISIBLE, badge(screen).getVisibility());
    }

    @Test
    public void notificationsToolbarOpensSettingsAndGoesBack() {
        View_Notification screen = Robolectric.buildActivity(View_Notification.class).setup().get();
        assertEquals(View.INVISIBLE, badge(screen).getVisibility());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Menu items are fired by id through the toolbar's menu, so the screen's own menu handling
        // decides what happens.
        toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(setting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.ic_action_previous_item, 0);
        // Going back finishes the screen with result code 100.
        assertEquals(100, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
