/*
 * Runs one license sync and reports its end to an optional job listener. startSync calls
 * validateIfNeeded with the stored key; a valid result calls resetAfterSync, which zeroes the
 * usage count and sets the next sync time from the configured interval. Any result, valid or not,
 * then calls onJobFinished with the stored parameters when a listener was given.
 */
package com.talretor.onyxcamera.licensing;

import android.app.job.JobParameters;
import android.content.Context;

import timber.log.Timber;

public class NetworkJobScheduler implements LicenseValidator.LicenseListener {
    private JobParameters jobParams;
    private Context context;
    private LicenseChecker prefs;
    private NetworkJobListener jobCallback;

    public NetworkJobScheduler(Context context, JobParameters jobParams, NetworkJobListener callback) {
        this.context = context;
        this.jobParams = jobParams;
        this.jobCallback = callback;
        this.prefs = new LicenseChecker();
    }

    public void startSync() {
        LicenseValidator licenseValidator = new LicenseValidator(this);
        licenseValidator.validateIfNeeded(context, prefs.getLicenseKey(context));
    }

    @Override
    public void onLicenseResult(boolean result, String message) {
        if (result) {
            prefs.resetAfterSync(context);
            Timber.d("License info successfully synced.");
        }
        if (jobCallback != null) {
            jobCallback.onJobFinished(jobParams);
        }
    }

    public interface NetworkJobListener {
        void onJobFinished(JobParameters params);
    }
}
