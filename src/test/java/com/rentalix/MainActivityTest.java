/*
 * Covers the login screen: the first start, the login request and push token, input checks,
 * remembered credentials, the sign-up page, phone and options actions, and the theme and reminder
 * settings. Preference changes are committed straight into default shared preferences, and the
 * tests rely on the screen's listener to react at once: it restarts for a theme change and
 * schedules or cancels an alarm for reminders. Results from the menu screen are passed back with
 * receiveResult.
 */
package com.rentalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;
import java.util.Collections;

public class MainActivityTest extends AppTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsVersionAndSendsIt() {
        // the very first start: nothing stored, and the app's notifications off
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Версия 1.0 (1)", text(main, R.id.Textversion));
        // The version is stored as the name and the code joined with a dot: "1.0" and 1 give
        // "1.0.1".
        assertEquals("1.0.1", erkc.appVersion);
        assertEquals(erkcService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Once the service is reported as running, a second start launches no second copy.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, erkcService.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void loginOpensMenuWithServerReplyAndSendsPushToken() {
        MainActivity main = login("1001", "secret");
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The same token is kept in erkc.token and on the server against account 1001.
        assertEquals(token, erkc.token);
        assertEquals(token, server.token("1001"));
        // The menu is started for a result, which is how its exit codes reach this screen.
        Intent menu = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getStringExtra("ERKC_xml_menu").contains("<lic>1001</lic>"));
    }

    @Test
    public void emptyFieldsAndNoNetworkStopTheLogin() {
        // An empty account number is checked before the password. Each error is written into
        // textView1 and nothing is started.
        MainActivity main = login("", "secret");
        assertEquals(main.getString(R.string.Error_lic), text(main, R.id.textView1));
        main = login("1001", "");
        assertEquals(main.getString(R.string.Error_password), text(main, R.id.textView1));
        assertNull(shadowOf(main).getNextStartedActivity());

        // With no active network the click stops at a toast before any request is made.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.Enter_button).performClick();
        assertEquals(main.getString(R.string.Error_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberMeRestoresAccountAtStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) main.findViewById(R.id.checkBox1)).setChecked(true);
        ((EditText) main.findViewById(R.id.editText1)).setText(" 2002 ");
        ((EditText) main.findViewById(R.id.editText2)).setText("qwerty");
        // No runTasks is needed, since the credentials are stored on the click itself.
        main.findViewById(R.id.Enter_button).performClick();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("2002", text(again, R.id.editText1));
        assertEquals("qwerty", text(again, R.id.editText2));
        // the kept password goes into no backup
        assertEquals(0, main.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void passwordWithFormCharactersLogsIn() {
        Intent menu = shadowOf(login("2002", "qw&er+ty")).getNextStartedActivity();
        assertTrue(menu.getStringExtra("ERKC_xml_menu").contains("<lic>2002</lic>"));
    }

    @Test
    public void signUpPageReturnsAccountAndLogsIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.textSignUp).performClick();
        Intent reg = shadowOf(main).getNextStartedActivityForResult().intent;
        // The sign-up page opens for a result, with its address and title passed as extras.
        assertEquals(main.getString(R.string.http_reg), reg.getStringExtra("URL"));
        assertEquals("Регистрация", reg.getStringExtra("Title"));

        WebDoc page = open(WebDoc.class, reg);
        // The page's exit link carries the login and the percent-encoded password. Result code 999
        // returns them, decoded, to this screen, which fills in both fields and logs in.
        WebDocTest.followLink(page, "http://exitme?login=2002&password=qw%26er%2Bty");
        assertEquals(999, shadowOf(page).getResultCode());
        shadowOf(main).receiveResult(reg, 999, shadowOf(page).getResultIntent());
        assertEquals("2002", text(main, R.id.editText1));
        assertEquals("qw&er+ty", text(main, R.id.editText2));
        runTasks();
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneDialsTheCentre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri number = Uri.parse(main.getString(R.string.Call));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // Without a registered activity for the dial intent, the click would have nothing to
        // resolve to.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, number), dialer);
        main.findViewById(R.id.textPhone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
    }

    @Test
    public void optionsMenuOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Options item 1 opens the settings screen.
        shadowOf(main).getOptionsMenu().performIdentifierAction(1, 0);
        assertEquals(setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeChangeRestartsWithTheNewTheme() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Writing "Theme" triggers a restart of this screen. CLEAR_TOP sets the restarted screen
        // in place of the old one, and it then uses the AnimationActivity style.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("Theme", "Theme").commit();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.style.AnimationActivity, dark.getThemeResId());
    }

    @Test
    public void reminderIsScheduledMovedAndCancelled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // the 1st at 0:00 has always passed this month, so the reminder rolls over to next month
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("day", "1").putString("hour", "0")
                .putBoolean("notif", true).commit();
        Calendar at = Calendar.getInstance();
        // The expected month comes from Calendar.add, so December rolls over to January.
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MONTH, 1);
        assertEquals(expected.get(Calendar.MONTH), at.get(Calendar.MONTH));
        assertEquals(1, at.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(TimeNotification.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Напоминания включены на:1."));

        // A new hour replaces the alarm rather than adding a second one, so only one stays
        // scheduled, now at 9:00.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("hour", "9").commit();
        assertEquals(1, alarms.getScheduledAlarms().size());
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));

        // Turning reminders off cancels the alarm and shows the off toast.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("notif", false).commit();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("Напоминания отключены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningRemindersOnOpensBlockedNotificationSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With notifications blocked, turning reminders on opens the app's notification settings
        // for this package.
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("notif", true).commit();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void exitFromMenuClosesTheApp() {
        MainActivity main = login("1001", "secret");
        Intent menu = shadowOf(main).getNextStartedActivity();
        // Result code 100 from the menu means exit, so this screen finishes and starts nothing.
        shadowOf(main).receiveResult(menu, 100, null);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
