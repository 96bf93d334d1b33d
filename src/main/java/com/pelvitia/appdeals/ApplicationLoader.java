/*
 * Keeps app-wide state and the background check for new sales. At startup it stores the
 * application context in a static field, creates the notification channel, and obtains the
 * notification manager. The context must be set before the static helpers run, because
 * isNetworkOnline and getParamsUri read it. createNotificationAlarm schedules a periodic job that
 * ends up calling checkForNewSales. That method uses getParamsUri and getFromUrl to poll the
 * updates endpoint, keeps the newest item id in default shared preferences, and posts a
 * notification when new items arrive. getFromUrl and getParamsUri are also used to build and fetch
 * the paged deals list.
 */
package com.pelvitia.appdeals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationLoader extends Application {

    private static final String TAG = "ApplicationLoader";
    public static final String CHANNEL_1_ID = "newsales";

    /**
     * Static so the static helpers can reach preferences and system services; it stays null until
     * onCreate runs, and volatile makes the value written there visible to background threads.
     */
    public static volatile Context applicationContext = null;
    private NotificationManagerCompat notificationManager;
    public boolean firstRun = true;

    @Override
    public void onCreate() {
        // The context is taken before super.onCreate and taken again after it if the first attempt
        // failed, so it is set before any other component runs.
        try {
            applicationContext = getApplicationContext();
        } catch (Throwable ignore) {

        }

        super.onCreate();

        if (applicationContext == null) {
            applicationContext = getApplicationContext();
        }

        // The channel must exist before checkForNewSales posts to CHANNEL_1_ID on Android 8.0 and
        // later.
        createNotificationChannels();

        notificationManager = NotificationManagerCompat.from(this);
    }

    public void createNotificationChannels() {
        // Channels exist only from API 26 on; on older releases the importance set on the builder
        // in checkForNewSales applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel(
                    CHANNEL_1_ID,
                    getResources().getString(R.string.new_sales),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel1.setDescription(getResources().getString(R.string.app_name));

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            manager.createNotificationChannel(channel1);
        }
    }

    public void createNotificationAlarm() {
        // Cancelling the same job id before scheduling means repeated calls leave exactly one job.
        // The period is 1000 * 60 * 60 * 4 = 14,400,000 ms, which is four hours and fits in an
        // int. setPersisted keeps the job across reboots.
        ComponentName serviceName = new ComponentName(this, NotificationJobService.class);
        int jobId = 51489;
        long jobTime = 1000 * 60 * 60 * 4;

        JobInfo jobInfo = new JobInfo.Builder(jobId, serviceName)
            .setPeriodic(jobTime)
            .setPersisted(true)
            .build();

        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.cancel(jobId);
        scheduler.schedule(jobInfo);
    }

    public void checkForNewSales() {

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sp.edit();

        // Turning notifications off resets the marker to 0. The first poll after they are turned
        // back on then only records the newest id and shows nothing.
        if (!sp.getBoolean("notifications_switch", true)) {
            editor.putInt("last_item", 0);
            editor.apply();
            return;
        }

        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);

        // Polls only between 10:00 and 21:59 local time. For example, hour 9 and hour 22 both
        // return without a request and without touching the marker.
        if (hour < 10 || hour >= 22) {
            return;
        }

        try {
            int lastItem = sp.getInt("last_item", 0);
            // If the request fails, getFromUrl returns "". The JSONObject constructor then throws
            // JSONException, which is logged below, and last_item stays unchanged.
            String jsonData = getFromUrl(getApiUrl() + "/updates?last=" + lastItem + getParamsUri());

            JSONObject jsonObject = new JSONObject(jsonData);
            int count = jsonObject.getInt("count");
            String text = jsonObject.getString("title");
            // The marker advances on every parsed response, even when nothing is notified, so the
            // same items are not reported twice.
            editor.putInt("last_item", jsonObject.getInt("last"));
            editor.apply();

            // A lastItem of 0 means a first poll or a poll after a reset. It only seeds the
            // marker, so the whole backlog is never announced.
            if (count < 1 || lastItem == 0) {
                return;
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Notification id 1
            // below replaces an earlier alert instead of stacking another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_1_ID)
                .setSmallIcon(R.drawable.ic_appdeals_24dp)
                .setContentTitle(getResources().getString(R.string.new_sales) + " (" + count + ")")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();
            notificationManager.notify(1, notification);

        } catch (JSONException e) {
            Log.e(TAG, "unexpected JSON exception", e);
        }

    }

    /**
     * Base of the deals API. The Java system property appdeals.api names another one.
     */
    public static String getApiUrl() {
        return System.getProperty("appdeals.api", "https://deals-api.example/appdeals/api");
    }

    /**
     * Returns a query suffix that starts with "&", meant to follow a URL that already has "?". The
     * defaults give "&freeOnly=1&downloads=50&rating=1&order=0&categories=".
     */
    public String getParamsUri() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        int freeOnly = sp.getBoolean("free_switch", true) ? 1 : 0;
        String downloads = sp.getString("min_downloads", "50");
        String rating = sp.getString("min_rating", "1");
        String order = sp.getString("sort_list", "0");

        StringBuilder builder = new StringBuilder();
        String sel;

        Set<String> categoriesGames = sp.getStringSet("categories_games", null);
        if (categoriesGames != null) {
            for (Iterator<String> it = categoriesGames.iterator(); it.hasNext(); ) {
                sel = it.next();
                builder.append(sel);
                if (it.hasNext()) {
                    builder.append(",");
                }
            }
        }
        String selCats1 = builder.toString();
        // Clears the builder so it can be reused for the app categories.
        builder.setLength(0);

        Set<String> categoriesApps = sp.getStringSet("categories_apps", null);
        if (categoriesApps != null) {
            for (Iterator<String> it = categoriesApps.iterator(); it.hasNext(); ) {
                sel = it.next();
                builder.append(sel);
                if (it.hasNext()) {
                    builder.append(",");
                }
            }
        }
        String selCats2 = builder.toString();

        // Puts a comma only when both lists are non-empty. For example, apps {"a","b"} and games
        // {"g"} give "a,b,g" with apps first, and the order within each set follows its iteration
        // order.
        if (!selCats2.isEmpty() && !selCats1.isEmpty()) {
            selCats2 += ",";
        }

        selCats2 += selCats1;

        return "&freeOnly=" + freeOnly +
            "&downloads=" + downloads +
            "&rating=" + rating +
            "&order=" + order +
            "&categories=" + selCats2;
    }

    /**
     * Reports whether the active network is connected. Any exception, including one from a null
     * applicationContext, is logged and yields false.
     */
    public static boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                status = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return status;
    }

    /**
     * Reads until end of stream and appends '\n' after each line, so non-empty output ends with a
     * newline. After an IOException it returns whatever was read so far, and the stream is always
     * closed.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Blocking GET, so callers run it off the main thread. Any failure, including an HTTP error
     * status that makes getInputStream throw IOException, is logged and returns "". Callers treat
     * the empty string as failure.
     */
    public static String getFromUrl(String address) {
        String result = "";
        URL url;
        HttpURLConnection urlConnection;
        try {
            url = new URL(address);
            urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                result = convertStreamToString(in);
            } finally {
                // Disconnects whether the read succeeded or threw.
                urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return result;
    }
}
