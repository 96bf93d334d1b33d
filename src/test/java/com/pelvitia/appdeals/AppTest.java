package com.pelvitia.appdeals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.pelvitia.appdeals.stubs.DealsApiStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test against a fresh deals API stand-in and drives the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    DealsApiStub stub;

    @Before
    public void startStub() throws Exception {
        stub = DealsApiStub.start();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Lets the background threads and the main looper run until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the launcher activity and waits until its first load has ended. */
    static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !refreshing(activity));
        return activity;
    }

    static boolean refreshing(MainActivity activity) {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isRefreshing();
    }

    /**
     * Pulls the list down. Robolectric draws no frames, so the spinner animation whose end calls
     * the refresh listener never ends: the listener that MainActivity set is called as that end
     * would. Then it waits until the reload has ended.
     */
    static void pullToRefresh(MainActivity activity) throws InterruptedException {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> !refreshing(activity));
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.appsList);
    }

    static List<String> titles(MainActivity activity) {
        ListView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((AppItem) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }
}
