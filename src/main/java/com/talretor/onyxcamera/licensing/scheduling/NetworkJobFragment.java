/*
 * Schedules a recurring background job for NetworkSchedulerService when the fragment is created.
 * It also starts that service while the fragment is visible and stops it again in onStop. The
 * callback given to newInstance travels through the argument bundle and is called once, right
 * after the job is handed to JobScheduler, without waiting for connectivity.
 */
package com.talretor.onyxcamera.licensing.scheduling;

import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;

public class NetworkJobFragment extends Fragment {
    public interface NetworkCallback {
        void onNetworkAvailable();
    }

    public static NetworkJobFragment newInstance(NetworkCallback callback) {
        NetworkJobFragment instance = new NetworkJobFragment();
        Bundle b = new Bundle();
        // The cast means the callback must also implement Parcelable, or newInstance throws
        // ClassCastException.
        b.putParcelable("network_connectivity_callback", (Parcelable) callback);
        instance.setArguments(b);
        return instance;
    }

    @RequiresApi(21)
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheduleJob();
    }

    @RequiresApi(21)
    private void scheduleJob() {
        ComponentName serviceComponent = new ComponentName(getActivity(), NetworkSchedulerService.class);
        // Job id 0 identifies this job, so scheduling again from a later onCreate replaces the
        // earlier job rather than adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setRequiresCharging(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(60 * 60 * 1000);
        JobScheduler jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
        NetworkCallback callback = (NetworkCallback) getArguments().getParcelable("network_connectivity_callback");
        callback.onNetworkAvailable();
    }

    @Override
    public void onStop() {
        getActivity().stopService(new Intent(getActivity(), NetworkSchedulerService.class));
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), NetworkSchedulerService.class);
        getActivity().startService(intent);
    }
}
