/*
 * Runs the periodic sales check scheduled by the application. onStartJob returns true because the
 * work continues on a new thread, which calls checkForNewSales and then jobFinished without
 * rescheduling. onStopJob sets a flag that is checked only before the work starts, and returns
 * true to ask for the job to be retried.
 */
package com.pelvitia.appdeals;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class NotificationJobService extends JobService {

    private static final String TAG = "NotificationJobService";

    private ApplicationLoader app;
    private boolean jobCancelled = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        app = (ApplicationLoader) getApplication();
        doBackground(params);
        return true;
    }

    private void doBackground(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (jobCancelled || app == null) {
                    return;
                }

                app.checkForNewSales();
                jobFinished(params, false);
            }
        }).start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        jobCancelled = true;
        return true;
    }
}
