/*
 * Shows a paged list of deals kept in mAppsList and drawn by its adapter. Every load goes through
 * load, which marks the screen busy, hides the footer error and starts a new AppsListUpdateTask
 * with an offset, PAGE_SIZE and a refresh flag. A refresh starts at offset 0 with the spinner, and
 * a next page starts at the current row count. The package-private methods below expose the
 * keyword and let the rows, total, footer, spinner and error view be changed.
 */
package com.pelvitia.appdeals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The deals list. AppsListUpdateTask loads it page by page from {api}/list; pull to refresh and a
 * submitted keyword reload it from offset 0, and scrolling to the footer loads the next page.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Rows asked for per request; with a total of 27, the first page brings 20 and the
     * footer-triggered load asks for the next 20 from offset 20, which the tests see return the
     * last 7.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * The same list is handed to the adapter in onCreate; updateFromJson and clearList change it
     * in place and then call notifyDataSetChanged.
     */
    private final List<AppItem> mAppsList = new ArrayList<>();
    private AppsListAdapter mAppsListAdapter;
    private SwipeRefreshLayout mSwipeToRefresh;
    private View errorView;
    private View footerProgress;
    private View footerError;

    // Both are read or written by AppsListUpdateTask's background thread.
    private volatile boolean updating = false;
    private volatile String keyword = "";
    /**
     * The match count from the last parsed response, replaced on every page; 0 until one arrives.
     */
    private int total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        errorView = findViewById(R.id.errorView);
        ListView listView = findViewById(R.id.appsList);
        View footer = getLayoutInflater().inflate(R.layout.list_footer, listView, false);
        footerProgress = footer.findViewById(R.id.footerProgress);
        footerError = footer.findViewById(R.id.footerError);
        // The footer counts in totalItemCount, so the end check in onScroll fires when the footer
        // itself is reached.
        listView.addFooterView(footer, null, false);
        mAppsListAdapter = new AppsListAdapter(this, mAppsList);
        listView.setAdapter(mAppsListAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer is the last row: once it is in view, the next page follows the items
                // already loaded.
                if (footerProgress.getVisibility() == View.VISIBLE && !updating && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    load(mAppsList.size(), false);
                }
            }
        });

        mSwipeToRefresh = findViewById(R.id.swipeRefresh);
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull keeps the current keyword and restarts from the first page.
                load(0, true);
            }
        });

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Stored before load so the task started there sees the new keyword.
                keyword = query;
                load(0, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the field goes back to the list without a keyword.
                if (newText.isEmpty() && !keyword.isEmpty()) {
                    onQueryTextSubmit(newText);
                }
                return false;
            }
        });

        getApp().createNotificationAlarm();
        load(0, true);
    }

    private void load(int offset, boolean refresh) {
        // Set here as well as in the task, so that no second page starts before the task runs.
        updating = true;
        // Clears a footer error left by an earlier failed page before the new request.
        setFooterLoadingError(false);
        if (refresh) {
            // Only a refresh turns the pull spinner on; a next page leaves it as it is.
            mSwipeToRefresh.setRefreshing(true);
        }
        new AppsListUpdateTask(this, offset, PAGE_SIZE, refresh).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ApplicationLoader getApp() {
        return (ApplicationLoader) getApplication();
    }

    void setUpdating(boolean updating) {
        this.updating = updating;
    }

    String getKeyword() {
        return keyword;
    }

    void showError() {
        errorView.setVisibility(View.VISIBLE);
    }

    void setFooterLoadingError(boolean failed) {
        footerError.setVisibility(failed ? View.VISIBLE : View.GONE);
    }

    void setFooterLoader(boolean show) {
        footerProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void disableSwipeRefreshing() {
        mSwipeToRefresh.setRefreshing(false);
    }

    /**
     * The error view is hidden here too, so once shown it stays up until the list is next cleared.
     */
    void clearList() {
        errorView.setVisibility(View.GONE);
        mAppsList.clear();
        mAppsListAdapter.notifyDataSetChanged();
    }

    int total() {
        return total;
    }

    /**
     * Reads {"total": T, "items": [...]} and appends the items to the list.
     */
    void updateFromJson(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // Read before the items, so if a later key is missing, total may already hold the new
            // value while the rows are only partly added.
            total = jsonObject.getInt("total");
            JSONArray items = jsonObject.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jo = items.getJSONObject(i);
                // Each getter throws JSONException on a missing key, including ad, which this
                // parser requires; the description key fills descr.
                mAppsList.add(new AppItem(
                        jo.getInt("id"),
                        jo.getString("pkg"),
                        jo.getString("icon"),
                        jo.getString("title"),
                        jo.getString("description"),
                        (float) jo.getDouble("price"),
                        (float) jo.getDouble("current"),
                        (float) jo.getDouble("rating"),
                        jo.getInt("downloads"),
                        jo.getInt("ad")));
            }
        } catch (JSONException e) {
            // Logged and dropped: items added before the failing one stay in the list.
            Log.e(TAG, "unexpected JSON exception", e);
        }
        // Runs whether or not parsing failed, so partly added rows still reach the screen.
        mAppsListAdapter.notifyDataSetChanged();
    }
}
