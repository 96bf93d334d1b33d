/*
 * Robolectric tests of the deals screen against the stub server that AppTest starts. They cover
 * the first page and the notification channel after start, how prices, discount and ads are shown
 * in rows, paging by scrolling, a failed page, pull to refresh while online, down and offline, and
 * keyword search. Failures come from pointing the appdeals.api property at a path the stub does
 * not serve or from removing the active network. Each check waits for the background load with
 * waitFor before asserting.
 */
package com.pelvitia.appdeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    @Test
    public void startCreatesChannelAndLoadsFirstPage() throws Exception {
        MainActivity activity = startMain();

        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(ApplicationLoader.CHANNEL_1_ID));
        // Defaults: free items only, newest first; 27 match, so a page of 20 and the footer loader.
        assertEquals(27, activity.total());
        assertEquals(20, titles(activity).size());
        assertEquals("Disk Cleaner", titles(activity).get(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footerProgress).getVisibility());
    }

    @Test
    public void rowsShowPricesDiscountAndAds() throws Exception {
        // Turned off before start and committed synchronously, so the first load already includes
        // paid deals such as this one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("free_switch", false).commit();
        MainActivity activity = startMain();
        ListView list = list(activity);

        int position = titles(activity).indexOf("Logic Grid Puzzles");
        // A null convertView makes the adapter build a fresh row for that position.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("$0.99", text(row, R.id.itemCurrent));
        TextView price = row.findViewById(R.id.itemPrice);
        assertEquals("$1.99", price.getText().toString());
        // The list price must carry the strike-through paint flag.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("\u2022 50%", text(row, R.id.itemDiscount));
        assertEquals("4.8", text(row, R.id.textRating));
        assertEquals("9,500", text(row, R.id.textDownloads));
        assertEquals(Color.rgb(186, 186, 186), ((TextView) row.findViewById(R.id.textDownloads)).getCurrentTextColor());

        View ad = list.getAdapter().getView(titles(activity).indexOf("Sponsored: Star Farm"), null, list);
        // Ad rows come from a layout without the current-price view, and show Free where a
        // discount would be.
        assertNull(ad.findViewById(R.id.itemCurrent));
        assertEquals("Free", text(ad, R.id.itemDiscount));
    }

    @Test
    public void scrollingToTheEndLoadsNextPage() throws Exception {
        MainActivity activity = startMain();
        ListView list = list(activity);

        scrollToEnd(list);
        // 27 is the stub's total under the default filters, so this waits for the second and last
        // page.
        waitFor(() -> titles(activity).size() == 27);

        assertEquals("Block Puzzle Deluxe", titles(activity).get(26));
        // A duplicate here would mean the same offset was loaded twice while scrolling.
        assertEquals(27, titles(activity).stream().distinct().count());
        // total is reached: no footer loader and no further page.
        assertEquals(View.GONE, activity.findViewById(R.id.footerProgress).getVisibility());
    }

    @Test
    public void failedPageMarksFooter() throws Exception {
        MainActivity activity = startMain();
        ListView list = list(activity);
        // Set after the first load, so only the next page fails; the stub has no handler under
        // that path.
        System.setProperty("appdeals.api", stub.url() + "/down");

        scrollToEnd(list);
        waitFor(() -> activity.findViewById(R.id.footerError).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.footerProgress).getVisibility());
        assertEquals(20, titles(activity).size());
        // A failed page touches only the footer, not the full-screen error view or the rows
        // already shown.
        assertEquals(View.GONE, activity.findViewById(R.id.errorView).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsOrShowsError() throws Exception {
        MainActivity activity = startMain();
        ListView list = list(activity);
        scrollToEnd(list);
        waitFor(() -> titles(activity).size() == 27);
        list.setSelection(0);
        waitFor(() -> !list.canScrollVertically(-1));

        // Server down: the list stays and the error view shows.
        System.setProperty("appdeals.api", stub.url() + "/down");
        pullToRefresh(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        // The failed refresh left the 27 rows in place rather than clearing them.
        assertEquals(27, titles(activity).size());

        // Back online: the list is cleared and reloaded from offset 0.
        System.setProperty("appdeals.api", stub.url());
        pullToRefresh(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.errorView).getVisibility());
        // A successful refresh replaces the 27 rows with the first 20 from offset 0.
        assertEquals(20, titles(activity).size());

        // Offline: no request, the error view shows.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        pullToRefresh(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
    }

    @Test
    public void searchSendsKeywordOfThreeOrMoreCharacters() throws Exception {
        MainActivity activity = startMain();
        SearchView search = activity.findViewById(R.id.searchView);

        // Passing true submits, which calls onQueryTextSubmit: the keyword is set and the list
        // reloads from 0.
        search.setQuery("word puzzle", true);
        waitFor(() -> !refreshing(activity));
        assertEquals(Arrays.asList("Word Puzzle Master"), titles(activity));

        search.setQuery("wo", true);
        waitFor(() -> !refreshing(activity));
        // Two characters bring back the unfiltered first page, so a keyword this short is not
        // applied.
        assertEquals(20, titles(activity).size());
    }

    /** Flings the list down a screen at a time until its end. */
    private static void scrollToEnd(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each scrollListBy makes the list report onScroll, which starts the next load once
            // the footer is in view.
            list.scrollListBy(list.getHeight());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
