/*
 * Application class that keeps the signed-in client's credentials in static fields and gives the
 * screens shared helpers: a form-encoded login string, a blocking POST request, theme selection
 * and status-bar notifications. Credentials are written through instance setters but read through
 * static getters, so they last as long as the process and are shared by all screens. Notification
 * cards are stored as a JSON array of [title, text] pairs in the private "erkc" preferences;
 * showNotification appends to it and getNotificationCount reads its size.
 */
package com.rentalix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class erkc extends Application {

    /* Идентификатор клиента */

    private static String license;

    /* Пароль клиента */
    private static String password;

    /* Запрос адреса для показаний счётчиков: "&dop=..." */
    private static String counterQuery;

    /* Токен авторизации */
    public static String token;

    public static String appVersion;

    /**
     * Set in onCreate and used as the Context for getNotificationCount, which therefore works only
     * after the application has been created.
     */
    private static erkc instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    // сохранённый список карточек: каждая карточка - заголовок и текст
    public static ArrayList<String[]> readList(Context context, String name) {
        // A missing key reads as "[]", giving an empty list. Malformed JSON is logged and whatever
        // was read before the error is returned. optString gives "" for a missing element, so
        // every entry holds two strings.
        ArrayList<String[]> list = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(context.getSharedPreferences("erkc", Context.MODE_PRIVATE).getString(name, "[]"));
            for (int i = 0; i < items.length(); i++) {
                list.add(new String[] {items.getJSONArray(i).optString(0), items.getJSONArray(i).optString(1)});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Overwrites the whole stored list, and each array must have at least two elements; apply()
     * writes to disk later, but a following readList already sees the new value in memory.
     */
    public static void writeList(Context context, String name, List<String[]> list) {
        JSONArray items = new JSONArray();
        for (String[] item : list) {
            items.put(new JSONArray().put(item[0]).put(item[1]));
        }
        context.getSharedPreferences("erkc", Context.MODE_PRIVATE).edit().putString(name, items.toString()).apply();
    }

    // число сохранённых уведомлений
    public static int getNotificationCount() {
        return readList(instance, "cards").size();
    }

    // получить идентификатор клиента
    public static String getLicense() {
        return license;
    }

    // получить пароль клиента
    public static String getPassword() {
        return password;
    }

    // получить запрос адреса для показаний счётчиков
    public static String getCounterQuery() {
        return counterQuery;
    }

    // лицевой и пароль для тела запроса, закодированные как поля формы
    public static String getLoginQuery() {
        // Example: license "12 34&5" becomes "lic=12%2034%265"; the encoding keeps "&" or "="
        // inside a value from starting a new field.
        return "lic=" + Uri.encode(getLicense()) + "&password=" + Uri.encode(getPassword()) + "&cmdweblogin=1";
    }

    /**
     * Sends the login fields, the current token and dop_params as one body and returns the whole
     * response text. Any exception, including a 20-second connect or read timeout, gives null
     * instead. It blocks, so it must not run on the main thread. dop_params must begin with "&" to
     * form its own field, e.g. "&dop=5".
     */
    public static String postRequest(String url, String dop_params) {
        try {
            URL obj = new URL(url);
            URLConnection conn = obj.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // setDoOutput(true) makes the connection send a body, which turns the HTTP request
            // into a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            wr.write(getLoginQuery() + "&token=" + token + dop_params);
            wr.write("\r\n");
            wr.flush();

            InputStream in = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in);

            int lenSize = 0;
            StringBuilder response = new StringBuilder();
            char[] buffer = new char[4000];
            // read returns -1 at end of stream, which ends the loop; only positive counts are
            // appended.
            while (lenSize >= 0) {
                lenSize = inputStreamReader.read(buffer, 0, buffer.length);
                if (lenSize > 0) {
                    response.append(buffer, 0, lenSize);
                }
            }
            wr.close();
            inputStreamReader.close();
            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void applyTheme(Context context) {
        // "theme" selects AnimationActivity and "theme.light", the default when unset, selects
        // AnimationActivity_Light. Case is ignored, and any other value leaves the current theme;
        // it must run before setContentView.
        String theme = PreferenceManager.getDefaultSharedPreferences(context).getString("Theme", "theme.light");
        if ("theme".equals(theme.toLowerCase())) {
            context.setTheme(R.style.AnimationActivity);
        }
        if ("theme.light".equals(theme.toLowerCase())) {
            context.setTheme(R.style.AnimationActivity_Light);
        }

    }

    // канал уведомлений приложения, с Android 8
    public static void createNotificationChannel(Context context) {
        // Re-creating a channel with the same id keeps its existing settings, so this can be
        // called before each notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "erkc_notification";
            CharSequence channelName = "Message Notification";
            String channelDescription = "";
            int channelPriority = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, channelPriority);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts a notification whose tap and action button open MainActivity. type must be "pay" (pay
     * action, credit_card icon) or "count" (meter-reading action, launcher icon). The id is always
     * 0, so each new notification replaces the previous one.
     */
    public static void showNotification(Context context, String title, String msg, String type) {

        //Извещение на системную панель
        NotificationCompat.Builder builder = null;

        createNotificationChannel(context);

        Intent notificationIntent = new Intent(context, MainActivity.class);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        // FLAG_IMMUTABLE exists from Android 6 on; request code 0 with the same intent means every
        // call reuses one PendingIntent, updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, // Request code
                notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT );

        Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //если тип платежка
        if (type.equals("pay")) {
            builder = new NotificationCompat.Builder(context, "erkc_notification");
            builder.setSmallIcon(R.drawable.credit_card);
            builder.setLargeIcon(bm);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

            builder.setContentTitle(title);
            builder.setTicker(title);
            builder.setContentText(msg);
            builder.setAutoCancel(true);
            builder.setSound(notification_sound);
            builder.setWhen(0L);
            builder.setDefaults(0);
            builder.setCategory("msg");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // This later setWhen replaces the 0 set above, so the shown time is when the
            // notification was built.
            builder.setWhen(System.currentTimeMillis());
            builder.setColor(Color.WHITE);
            builder.addAction(R.drawable.credit_card, "Оплатить", contentIntent);
            builder.setContentIntent(contentIntent);
        }

        //если тип передача показаний
        if (type.equals("count")) {
            builder = new NotificationCompat.Builder(context, "erkc_notification");
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(bm);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

            builder.setContentTitle(title);
            builder.setTicker(title);
            builder.setContentText(msg);
            builder.setAutoCancel(true);
            builder.setSound(notification_sound);
            builder.setWhen(0L);
            builder.setDefaults(0);
            builder.setCategory("msg");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setWhen(System.currentTimeMillis());
            builder.setColor(Color.WHITE);
            builder.addAction(R.drawable.ic_launcher, "Передать показания", contentIntent);
            builder.setContentIntent(contentIntent);
        }
        // The stored cards grow by one on every call and are never trimmed here.
        ArrayList<String[]> cards = readList(context, "cards");
        cards.add(new String[] {title, msg});
        writeList(context, "cards", cards);
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }

    /**
     * Instance setters write the static fields, so a value set through any erkc instance is seen
     * by every static getter.
     */
    public void setLicense( String value)
    {
        license = value;
    }

    public void setPassword( String value)
    {
        password = value;
    }

    public void setCounterQuery( String value)
    {
        counterQuery = value;
    }

    /**
     * Sends the same login POST as postRequest with no extra fields, returning the response text
     * or null.
     */
    public static String fetchUrl(String urlPath) {
        return postRequest(urlPath, "");
    }
}
