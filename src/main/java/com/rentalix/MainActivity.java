/*
 * Shows the personal-account login screen: it restores saved credentials, checks them when the
 * Enter button is pressed, and runs LoginTask, whose background response is passed to
 * MenuActivity. Activities started from here can return login data through onActivityResult, which
 * fills the fields and presses Enter again. The activity also sets one reminder alarm for a day
 * and hour kept in default preferences, and starts erkcService if it isn't already running. From
 * onCreate to onDestroy it listens to default preferences and reacts to the Theme, notif, day and
 * hour keys. appContext must be set before scheduleReminder or checkNotificationsEnabled runs.
 */
package com.rentalix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Calendar;

public class MainActivity extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set from the Firebase instance ID callback in onCreate, together with erkc.token; it stays
     * null until that asynchronous call succeeds.
     */
    private String token;
    /**
     * Assigned to this activity in onCreate, before scheduleReminder runs; scheduleReminder and
     * checkNotificationsEnabled call getSystemService on it, so calling them earlier throws
     * NullPointerException.
     */
    private Context appContext;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The branch depends on the result code the finished activity set, not on requestCode; any
        // activity returning 999 must supply the "name" extra, or getStringExtra gives null and
        // split throws.
        if (resultCode == 999) {

            // data has come back from the launched activity..
            String returnedName = data.getStringExtra("name");
            // The "name" extra is expected as "login=...&password=...", its values URL-encoded. A
            // missing '&' or '=' throws ArrayIndexOutOfBoundsException here.
            String[] AuthData = returnedName.split("&");
            String[] Vlogin = AuthData[0].split("=");
            String[] Vpassword = AuthData[1].split("=");
            EditText editlicerk = MainActivity.this
                    .findViewById(R.id.editText1);
            EditText editpasswderk = MainActivity.this
                    .findViewById(R.id.editText2);
            // Uri.decode turns the encoded values back into text, so "a%20b" becomes "a b" before
            // it is shown.
            editlicerk.setText(Uri.decode(Vlogin[1]));
            editpasswderk.setText(Uri.decode(Vpassword[1]));

            //вход в ЛК при возврате с регистрации
            Button buttonenterok = findViewById(R.id.Enter_button);
            // callOnClick runs the Enter listener set in onCreate, so the same network,
            // empty-field and save-password steps apply to the returned values.
            buttonenterok.callOnClick();

        }


        switch (resultCode) {
            case 100: {

                // finish() only requests closing: a plain exit carries no data and ends here; one
                // that carries login data still fills the fields and starts a login.
                setResult(100);
                finish();
                if (data == null) break;

                // возвращение на страницу ЛК
                String returnedName = data.getStringExtra("name");
                String[] AuthData = returnedName.split("&");
                String[] Vlogin = AuthData[0].split("=");
                String[] Vpassword = AuthData[1].split("=");
                EditText editlicerk = MainActivity.this
                        .findViewById(R.id.editText1);
                EditText editpasswderk = MainActivity.this
                        .findViewById(R.id.editText2);
                // Values are set as received, so "login=123&password=abc" fills the fields with
                // 123 and abc.
                editlicerk.setText(Vlogin[1]);
                editpasswderk.setText(Vpassword[1]);

                //вход в ЛК при возврате на Главный экран
                Button buttonenterok = findViewById(R.id.Enter_button);
                buttonenterok.callOnClick();
                break;

            }

        }
    }

    private void scheduleReminder() {

        // FLAG_IMMUTABLE is added only from API 23, where the constant exists. With request code 0
        // and this intent, the PendingIntent built here matches the one built below.
        Intent intent = new Intent(appContext, TimeNotification.class);
        int FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FLAG = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            FLAG = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, FLAG);

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first clears any earlier alarm for the same intent and request code. Only one
        // reminder is then pending, even though this runs on every relevant preference change and
        // also when reminders are switched off.
        alarmManager.cancel(pendingIntent);
        PendingIntent mAlarmSender;
        mAlarmSender = PendingIntent.getBroadcast(this, 0, intent, FLAG);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);

        // With readAgain false, defaults from the settings XML are written only the first time, so
        // stored user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // day and hour are stored as strings; Integer.parseInt below throws NumberFormatException
        // if either isn't a whole number.
        String day = prefs.getString("day", "23");
        String hour = prefs.getString("hour", "8");

        if (prefs.getBoolean("notif", false) == true) {
            // дата и время напоминания в текущем месяце, иначе в следующем
            Calendar calend = Calendar.getInstance();
            calend.getTime();
            calend.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            calend.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            calend.set(Calendar.MINUTE, 0);
            calend.set(Calendar.SECOND, 0);
            Calendar now = Calendar.getInstance();
            now.getTime();
            // Example: day 23 and hour 8, run on the 25th. The 23rd at 08:00 this month is already
            // past, so one month is added. Calendar is lenient by default, so a day beyond the
            // month's length rolls into the next month.
            if (now.after(calend)) {
                calend.add(Calendar.MONTH, 1);
            }
            Toast.makeText(appContext, "Напоминания включены на:" + calend.get(Calendar.DAY_OF_MONTH) + "." + (calend.get(Calendar.MONTH) + 1) + "." + calend.get(Calendar.YEAR) + " " + calend.get(Calendar.HOUR_OF_DAY) + ":" + calend.get(Calendar.MINUTE), Toast.LENGTH_SHORT).show();
            // This is a single alarm, not a repeating one; the next one is set only when this
            // method runs again.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calend.getTimeInMillis(), mAlarmSender);

        } else {
            Toast.makeText(appContext, "Напоминания отключены", Toast.LENGTH_SHORT).show();
        }

    }

    // вход в ЛК
    public String requestMenu(String EditLicerk, String EditPasswderk) {
        // Builds the URL from the WWWPath_login string resource plus an APP_version query
        // parameter holding erkc.appVersion, and returns what erkc.fetchUrl returns for it.
        return erkc.fetchUrl(this.getString(R.string.WWWPath_login) + "?APP_version=" + erkc.appVersion);
    }


    /**
     * On API 26 and up, returns true only when app notifications are on and no channel has
     * IMPORTANCE_NONE; otherwise it opens the app's notification settings screen and returns
     * false. Below API 26 it returns the compat check and opens nothing.
     */
    public boolean checkNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled()) {
                Intent NtfIntent = new Intent();
                NtfIntent.setAction(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS
                );
                NtfIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                NtfIntent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                NtfIntent.putExtra("app_package", getPackageName());
                NtfIntent.putExtra("app_uid", getApplicationInfo().uid);

                startActivity(NtfIntent);
            } else {
                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        Intent NtfIntent = new Intent();
                        NtfIntent.setAction(
                                Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        );
                        NtfIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        NtfIntent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                        NtfIntent.putExtra("app_package", getPackageName());
                        NtfIntent.putExtra("app_uid", getApplicationInfo().uid);

                        startActivity(NtfIntent);
                        return false;
                    }
                }
                return true;
            }
        } else {
            return NotificationManagerCompat.from(appContext).areNotificationsEnabled();
        }

        // Reached only when app-wide notifications are off and the settings screen has been
        // opened.
        return false;
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; a network that is still connecting counts as available.
        if (connectivityManager.getActiveNetworkInfo() == null)
            return false;
        return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @SuppressLint("NewApi")
    public class LoginTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                EditText editlicerk = MainActivity.this.findViewById(R.id.editText1);
                EditText editpasswderk = MainActivity.this.findViewById(R.id.editText2);
                String EditLicerk = editlicerk.getText().toString().trim();
                String EditPasswderk = editpasswderk.getText().toString().trim();
                return requestMenu(EditLicerk, EditPasswderk);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }


        @Override
        protected void onPostExecute(String result) {
            Intent myIntent2 = new Intent();
            myIntent2.setClass(MainActivity.this, MenuActivity.class);

            // The extra carries the raw response string; after a failed request MenuActivity
            // receives null here.
            myIntent2.putExtra("ERKC_xml_menu", result);

            // The result code MenuActivity returns is handled in onActivityResult, where 100
            // closes this screen.
            MainActivity.this.startActivityForResult(myIntent2, 1);
        }

        @Override
        protected void onPreExecute() {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, and erkc.applyTheme is also
        // called before the layout is inflated, so the views are built with it.
        setTheme(R.style.AnimationActivity_Light);
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener stays registered until onDestroy, so theme, notif, day and hour changes
        // made in the settings screen reach onSharedPreferenceChanged while this activity exists.
        sp.registerOnSharedPreferenceChangeListener(this);

        erkc.applyTheme(this);

        setContentView(R.layout.activity_main);
        getActionBar().hide();

        //Регистрация в ЛК

        TextView BtnRegist = findViewById(R.id.textSignUp);
        BtnRegist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent();
                myIntent.setClass(MainActivity.this, WebDoc.class);
                String URLRegHTTPwww = MainActivity.this.getResources().getString(
                        R.string.http_reg);

                myIntent.putExtra("URL", URLRegHTTPwww);
                myIntent.putExtra("Title", "Регистрация");
                // When WebDoc finishes with result code 999, onActivityResult fills the fields and
                // logs in.
                MainActivity.this.startActivityForResult(myIntent, 999);

            }
        });

        //Вызов номера телефона

        TextView BtnPhone = findViewById(R.id.textPhone);
        BtnPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String numberPhone = MainActivity.this.getString(R.string.Call);
                // ACTION_DIAL only opens the dialer with the number filled in. resolveActivity
                // guards devices with no dialer, where startActivity would throw
                // ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(numberPhone));

                // Verify that the intent will resolve to an activity
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        appContext = this;
        String vname = null;
        try {
            vname = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int verCode = 0;

        try {
            verCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Example: versionName 1.4 and versionCode 12 give appVersion "1.4.12", and the label
        // shows the about text followed by "1.4 (12)". If the package lookup failed, the parts
        // become "null" and 0.
        erkc.appVersion = String.format("%s.%s", vname, Integer.toString(verCode));
        TextView version = this.findViewById(R.id.Textversion);
        version.setText(String.format("%s %s (%d)", getString(R.string.about), vname, verCode));


        final EditText editlicerk = this.findViewById(R.id.editText1);
        final EditText editpasswderk = this.findViewById(R.id.editText2);

        //Восстановление сохранённых лицевого счета и пароля
        SharedPreferences spn = this.getPreferences(Context.MODE_PRIVATE);
        // Saved credentials live in this activity's private preferences from getPreferences,
        // separate from the default preferences used for settings; missing keys give empty fields.
        String restoredText = spn.getString("Login", "");
        String restoredText2 = spn.getString("Password", "");
        editlicerk.setText(restoredText);
        editpasswderk.setText(restoredText2);

        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);

        // The token arrives asynchronously, so token and erkc.token may still be unset when the
        // user first logs in.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            token = task.getResult().getToken();
                            erkc.token = task.getResult().getToken();
                        } else {

                            Log.w("token", "getInstanceId failed", task.getException());
                        }
                    }
                });

        // Runs after appContext is assigned above, which it depends on.
        scheduleReminder();


        final ActivityManager manager = (ActivityManager) getSystemService(MainActivity.ACTIVITY_SERVICE);
        Intent serviceIntent = new Intent(this, erkcService.class);
        // Looks through up to 50 running services for erkcService by class name; a match nulls
        // serviceIntent so the service isn't started a second time.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(50)) {
            if (erkcService.class.getName().equalsIgnoreCase(service.service.getClassName())) {
                serviceIntent = null;
                break;
            }
        }
        if (serviceIntent != null) {
            startService(serviceIntent);
        }


        //Кнопка ВОЙТИ
        final Button buttonEnter = this.findViewById(R.id.Enter_button);
        buttonEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When offline, only a toast is shown and neither field is checked.
                if (isNetworkAvailable()) {

                    TextView textoshibka = MainActivity.this.findViewById(R.id.textView1);
                    textoshibka.setText("");
                    EditText editlicerk = MainActivity.this.findViewById(R.id.editText1);
                    String EditLicerk = editlicerk.getText().toString().trim();

                    // The empty checks use trimmed text, so a field holding only spaces counts as
                    // empty.
                    if (EditLicerk.equals("")) {

                        textoshibka.setText(R.string.Error_lic);
                        editlicerk.requestFocus();

                    } else {
                        EditText editpasswderk = MainActivity.this.findViewById(R.id.editText2);
                        String EditPasswderk = editpasswderk.getText().toString().trim();

                        if (EditPasswderk.equals("")) {
                            textoshibka.setText(R.string.Error_password);
                            editpasswderk.requestFocus();

                        } else {

                            // The button is hidden and the progress bar shown while LoginTask
                            // runs; onResume restores both when the user comes back to this
                            // screen.
                            buttonEnter.setVisibility(View.INVISIBLE);
                            buttonEnter.refreshDrawableState();
                            ProgressBar pb = MainActivity.this.findViewById(R.id.progressBar);
                            pb.setVisibility(ProgressBar.VISIBLE);
                            pb.refreshDrawableState();

                            buttonEnter.invalidate();
                            erkc app = (erkc) MainActivity.this.getApplication();
                            // The credentials go into the application object before the task
                            // starts.
                            app.setLicense(EditLicerk);
                            app.setPassword(EditPasswderk);
                            final LoginTask loginTask = new LoginTask();
                            loginTask.execute((Void) null);

                            //Сохранение пароля
                            CheckBox chbox = MainActivity.this.findViewById(R.id.checkBox1);
                            // Saving happens only when the box is checked; unchecking it leaves
                            // credentials saved earlier in place.
                            if (chbox.isChecked()) {

                                //Сохранение в настройки лицевого и пароля

                                SharedPreferences sp = MainActivity.this
                                        .getPreferences(Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("Login", erkc.getLicense());
                                editor.putString("Password", erkc.getPassword());
                                // Commit the edits!
                                editor.commit();
                            }
                        }
                    }
                } else {

                    Toast.makeText(MainActivity.this.getApplicationContext(), R.string.Error_internet, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 1 carries an intent, which the framework starts when the item is selected and
        // not otherwise handled.
        menu.add(0, 1, 0, "Настройка").setIntent(
                new Intent(this, setting.class));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate and scheduleReminder; both registrations use this
        // same object.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Runs each time the screen comes back, for example after MenuActivity closes, so a
        // finished login attempt leaves the Enter button usable again.
        final Button buttonEnter = this.findViewById(R.id.Enter_button);
        ProgressBar pb = MainActivity.this.findViewById(R.id.progressBar);
        pb.setVisibility(ProgressBar.INVISIBLE);
        pb.refreshDrawableState();
        buttonEnter.setVisibility(View.VISIBLE);
        erkc.applyTheme(this);
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if ("Theme".equals(key)) {
            erkc.applyTheme(this);
            Intent startActivityIntent = new Intent(this, MainActivity.class);
            // Restarting MainActivity with CLEAR_TOP rebuilds the screen, so the new theme applied
            // in onCreate takes effect.
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startActivityIntent);
        }

        if ("notif".equals(key)) {
            // The return value of checkNotificationsEnabled is not used. The reminder is
            // rescheduled either way, and with notif off scheduleReminder only cancels the alarm.
            checkNotificationsEnabled();
            scheduleReminder();
        }
        // Changing the day or hour cancels the pending alarm and sets a new one from the new
        // values.
        if ("day".equals(key)) {
            scheduleReminder();
        }
        if ("hour".equals(key)) {
            scheduleReminder();
        }


    }
}
