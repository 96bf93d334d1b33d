/*
 * Fetches one page of the deals list in the background and hands the raw JSON to the activity.
 * doInBackground returns the response text, or "-1" when the activity is gone, the network is
 * offline, or the request fails. onPostExecute shows an error for a refresh, or a footer error for
 * a next-page load. On success it clears the list for a refresh and passes the data to
 * updateFromJson. endLoading then clears the updating state and shows the footer loader only while
 * more items remain.
 */
package com.pelvitia.appdeals;

import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class AppsListUpdateTask extends AsyncTask<Void, Void, String> {

    /**
     * Weak, so a finished activity can be collected while a request is running; every use checks
     * for null.
     */
    private final WeakReference<MainActivity> activity;
    private ApplicationLoader app;

    private static final String TAG = "AppsListUpdateTask";

    private int offset;
    private int viewCount;
    private boolean refresh;

    AppsListUpdateTask(MainActivity context, int offset, int viewCount, boolean refresh) {
        activity = new WeakReference<>(context);
        // Kept so getParamsUri can add the user's filter settings to the request.
        app = context.getApp();
        this.offset = offset;
        this.viewCount = viewCount;
        this.refresh = refresh;
    }

    @Override
    protected String doInBackground(Void... dummies) {

        MainActivity mainActivity = activity.get();
        if (mainActivity != null && ApplicationLoader.isNetworkOnline()) {
            mainActivity.setUpdating(true);
        }
        else {
            // "-1" is the failure sentinel that onPostExecute checks for.
            return "-1";
        }

        String keyword = mainActivity.getKeyword();

        StringBuilder path = new StringBuilder(ApplicationLoader.getApiUrl() + "/list");
        path.append("?ads=1");
        path.append("&offset=");
        path.append(offset);
        path.append("&count=");
        path.append(viewCount);
        // A keyword is sent only from three characters up, escaped with Uri.encode.
        if (keyword.length() > 2) {
            path.append("&keyword=");
            path.append(Uri.encode(keyword));
        }
        path.append(app.getParamsUri());

        String jsonResponse = ApplicationLoader.getFromUrl(path.toString());

        if (!jsonResponse.isEmpty()) {
            return jsonResponse;
        }

        return "-1";
    }

    @Override
    protected void onPostExecute(String jsonData) {
        MainActivity mainActivity = activity.get();

        if (jsonData.equals("-1")) {
            if (mainActivity != null) {
                // A failed refresh shows a full error; a failed next-page load marks only the
                // footer.
                if (refresh) {
                    mainActivity.showError();
                } else {
                    mainActivity.setFooterLoadingError(true);
                }
            }
            endLoading(true);
            return;
        }

        if (mainActivity != null) {
            if (refresh) {
                mainActivity.clearList();
            }
            if (!jsonData.isEmpty()) {
                mainActivity.updateFromJson(jsonData);
            }
        }

        endLoading(false);
    }

    private void endLoading(boolean totalFailure) {
        MainActivity mainActivity = activity.get();
        if (mainActivity != null) {
            mainActivity.setUpdating(false);
            mainActivity.disableSwipeRefreshing();

            // For example, offset 20 and viewCount 20 with a total of 55 give 55 > 40, so the
            // footer loader stays. A total of 40 hides it.
            if (!totalFailure && mainActivity.total() > offset + viewCount) {
                mainActivity.setFooterLoader(true);
            } else {
                mainActivity.setFooterLoader(false);
            }
        }
    }

}
