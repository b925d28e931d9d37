/*
 * When the device reports being online, runs a license sync through NetworkJobRunner with no job
 * parameters or listener, so no job is told when it ends.
 */
package com.talretor.onyxcamera.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talretor.onyxcamera.util.ConnectivityUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (ConnectivityUtil.isOnline(context)) {
            NetworkJobRunner networkJobRunner = new NetworkJobRunner();
            networkJobRunner.runSync(context, null, null);
        }
    }
}
