/*
 * Runs the network job for JobScheduler: each start creates a NetworkJobRunner, runs it with this
 * service as its listener, then reports the job as finished.
 */
package com.talretor.onyxcamera.licensing.scheduling;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.talretor.onyxcamera.licensing.NetworkJobRunner;
import com.talretor.onyxcamera.licensing.NetworkJobScheduler;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NetworkSchedulerService extends JobService implements
        NetworkJobScheduler.NetworkJobListener {

    @Override
    public boolean onStartJob(JobParameters params) {
        NetworkJobRunner runner = new NetworkJobRunner();
        runner.runSync(getApplicationContext(), params, this);
        // Finishes the job right after runSync returns, so any work runSync leaves running in the
        // background is not waited for.
        onJobFinished(params);
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {

        // Returning false tells JobScheduler not to retry the job when the system stops it early.
        return false;
    }

    @Override
    public void onJobFinished(final JobParameters params) {
        // Passing true asks JobScheduler to reschedule the job.
        jobFinished(params, true);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }
}
