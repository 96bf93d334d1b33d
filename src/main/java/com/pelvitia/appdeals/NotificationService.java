/*
 * Started service that runs one sales check while holding a partial wake lock. It checks for an
 * active network: without one it stops at once, and otherwise PollTask calls checkForNewSales and
 * stops the service when done. onDestroy releases the lock. START_NOT_STICKY means the system does
 * not restart the service after killing it.
 */
package com.pelvitia.appdeals;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

public class NotificationService extends Service {

    String TAG = "NotificationService";
    private PowerManager.WakeLock mWakeLock;
    private ApplicationLoader app;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = (ApplicationLoader) getApplication();
        handleIntent(intent);
        return Service.START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) {
            return;
        }
        // Releases the lock from an earlier start, so repeated starts never hold two locks.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // 10 * 60 * 1000 = 600,000 ms. The lock is held until onDestroy or the next start releases
        // it, or the timeout expires.
        mWakeLock.acquire(10*60*1000L /*10 minutes*/);
        ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // With no active network nothing is polled, and stopping here lets onDestroy release the
        // lock.
        if (netInfo == null) {
            stopSelf();
        } else {
            new PollTask().execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * checkForNewSales makes a blocking request, so it runs in the background step; the service
     * then stops on the main thread.
     */
    private class PollTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            app.checkForNewSales();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            stopSelf();
        }
    }
}
