/*
 * Starts a license sync through NetworkJobScheduler only when the device is online, and logs
 * through Timber whether it was connected. The parameters and listener are passed through as given
 * and may be null; when offline, the listener is not called.
 */
package com.talretor.onyxcamera.licensing;

import android.app.job.JobParameters;
import android.content.Context;

import com.talretor.onyxcamera.util.ConnectivityUtil;

import timber.log.Timber;

public class NetworkJobRunner {
    public void runSync(final Context context, JobParameters params, NetworkJobScheduler.NetworkJobListener jobCallback) {
        String msg = "Not connected to Internet";
        if (ConnectivityUtil.isOnline(context)) {
            msg = "Good! Connected to Internet";
            NetworkJobScheduler jobScheduler = new NetworkJobScheduler(context, params, jobCallback);
            jobScheduler.startSync();
        }
        Timber.d(msg);
    }
}
