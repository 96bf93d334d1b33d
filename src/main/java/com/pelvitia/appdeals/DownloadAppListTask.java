/*
 * Runs the download-and-refresh cycle off the UI thread. It fetches a version string and fetches
 * the full JSON list only when that version differs from the stored one, then hands the result to
 * AppDealsDb, which refills the shared list. When no list was fetched, the table already held is
 * re-read instead. onPostExecute then stops the swipe-to-refresh spinner on the UI thread.
 */
package com.pelvitia.appdeals;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class DownloadAppListTask extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "DownloadAppListTask";
	private static final String VERSION_URL = "http://backend.example/appdeals-backend/parser.php?task=version";
	private static final String LIST_URL = "http://backend.example/appdeals-backend/parser.php?task=list";
	
	private SwipeRefreshLayout mSwipeToRefresh;
	private AppDealsDb mDb;
	
	public DownloadAppListTask(SwipeRefreshLayout _swipeToRefresh, AppDealsDb db) {
		mSwipeToRefresh = _swipeToRefresh;
		mDb = db;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		String strJson = "";
		
		// A failed request yields an empty string, which compareVersion checks against the stored
		// version like any other value.
		String strVersion = getFromUrl(VERSION_URL);
		
		// download the list only when the server version differs from the local one
		if(!mDb.compareVersion(strVersion)) {
			strJson = getFromUrl(LIST_URL);
		}
		
		// An empty string means either the versions matched or the list request failed; in both
		// cases the list is reloaded from the local table.
		if(strJson.isEmpty()) {
			mDb.updateFromDb();
		} else {
			mDb.updateFromJson(strJson, strVersion);
		}
		
		return null; 
	}
	
	/**
	 * Any failure is logged and returns an empty string, including a non-success HTTP status that
	 * makes getInputStream throw.
	 */
	public String getFromUrl(String url) {
        String response = "";
        try {
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setRequestMethod("GET");

            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            response = convertStreamToString(in);

        } catch (MalformedURLException e) {
            Log.e(TAG,"MalformedURLException: "+ e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG,"ProtocolException: "+ e.getMessage());
        } catch (IOException e) {
            Log.e(TAG,"IOException: "+ e.getMessage());
        } catch (Exception e) {
            Log.e(TAG,"Exception: "+ e.getMessage());
        }
        return response;
    }
	
	private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gains a trailing newline, so a one-line version reply ends in '\n';
                // AppDealsDb trims it before comparing.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read error discards the partial text, so callers get an empty result rather than a
            // truncated one.
            sb.setLength(0);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground, whichever path it took.
		mSwipeToRefresh.setRefreshing(false);
	}
	
}
