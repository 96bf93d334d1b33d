/*
 * Robolectric tests of the new-sales poll: the periodic job that starting MainActivity schedules,
 * the older started service, and the cases that post nothing. The stub's /updates answer decides
 * what counts as new against the last_item preference. setHour moves the JVM default time zone so
 * that the current local hour is the one each case needs, and the zone is restored after each
 * test.
 */
package com.pelvitia.appdeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final ApplicationLoader app = (ApplicationLoader) RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Picks the default time zone in which it is now half past the given hour. */
    private static void setHour(int hour) {
        // Minutes since UTC midnight, compared below with the target local time of hour:30.
        int utcMinute = Instant.now().atZone(ZoneOffset.UTC).toLocalTime().toSecondOfDay() / 60;
        // The difference is wrapped into -720..719 minutes; e.g. hour 12 at 03:10 UTC gives 750 -
        // 190 + 720 = 1280, then 1280 - 720 = 560, so GMT+09:20, where it is 12:30.
        int offset = Math.floorMod(hour * 60 + 30 - utcMinute + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @Test
    public void scheduledJobPostsNewSales() throws Exception {
        setHour(12);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The job must already be pending once the activity is set up.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(51489);
        // Four hours, 14,400,000 ms.
        assertEquals(4 * 60 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        // The first poll only stores the newest id as the baseline.
        runJob(job);
        // 36 is the newest id, which the stub returns as last in /updates.
        assertEquals(36, sp.getInt("last_item", 0));
        assertEquals(0, notifications.size());

        // With 33 as the baseline, ids 34 to 36 are new, giving the three titles below in the
        // order of the stub's data.
        sp.edit().putInt("last_item", 33).commit();
        runJob(job);
        Notification notification = notifications.getNotification(1);
        assertEquals(ApplicationLoader.CHANNEL_1_ID, notification.getChannelId());
        assertEquals("New sales (3)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Portrait Blur, Pomodoro Timer, Disk Cleaner",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private static void runJob(JobInfo job) throws Exception {
        JobService service = Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // Called with null parameters; waitFor then runs until the shadow records that the job
        // finished.
        service.onStartJob(null);
        waitFor(() -> shadowOf(service).getIsJobFinished());
    }

    @Test
    public void olderServicePollsWhenStarted() throws Exception {
        setHour(12);
        sp.edit().putInt("last_item", 35).commit();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // Baseline 35 leaves only id 36 new, hence a count of 1.
        waitFor(() -> notifications.size() == 1);
        assertEquals("New sales (1)", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void noNotificationWhenOffAtNightOrOnFailure() {
        sp.edit().putInt("last_item", 33).putBoolean("notifications_switch", false).commit();
        setHour(12);
        app.checkForNewSales();
        // With notifications off, the stored id ends at 0 rather than at the newest 36.
        assertEquals(0, sp.getInt("last_item", -1));

        sp.edit().putInt("last_item", 33).putBoolean("notifications_switch", true).commit();
        for (int hour : new int[] {9, 22}) {
            setHour(hour);
            app.checkForNewSales();
        }
        setHour(12);
        System.setProperty("appdeals.api", stub.url() + "/down");
        app.checkForNewSales();

        // None of the silent cases (hours 9 and 22, or a failed request) moved the baseline or
        // posted anything.
        assertEquals(33, sp.getInt("last_item", 0));
        assertEquals(0, notifications.size());
    }
}
