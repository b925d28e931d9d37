/*
 * Binds to LicenseService when created, sends it a request carrying a reply Messenger, and turns
 * the reply into a call on the LicenseStatusListener stored in the fragment's arguments. Each
 * callback reads that listener back from the arguments Bundle, so it must be Parcelable. The
 * request and the reply both use what code 1, and arg1 of the reply is 0 for an invalid license.
 * onStop unbinds only if onServiceConnected has run, which the bound flag tracks.
 */
package com.talretor.onyxcamera.licensing;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.talretor.onyxcamera.R;

public class LicenseStatusFragment extends Fragment {
    private Activity activity;
    private Messenger messenger;
    private boolean bound = false;

    public interface LicenseStatusListener {
        void onLicenseResult(boolean result, String message);
    }

    public static LicenseStatusFragment newInstance(LicenseStatusListener callback) {
        final LicenseStatusFragment licenseStatusFragment = new LicenseStatusFragment();

        Bundle arguments = new Bundle();
        // The cast throws ClassCastException if the listener does not implement Parcelable.
        arguments.putParcelable("license_status_callback", (Parcelable) callback);
        licenseStatusFragment.setArguments(arguments);

        return licenseStatusFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the handler and the connection can read string resources and unbind later.
        activity = getActivity();

        // Receives the license result sent back by LicenseService
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                // Running on UI thread
                LicenseStatusListener listener = (LicenseStatusListener) getArguments().getParcelable("license_status_callback");
                assert listener != null;
                // Only arg1 0 counts as invalid; any other value is reported as valid with an
                // empty message.
                if (message.arg1 == 0) {
                    // The validator's reason, such as no internet, wins over the plain refusal.
                    String reason = message.getData().getString("message");
                    listener.onLicenseResult(false, reason != null ? reason : activity.getResources().getString(R.string.license_is_not_valid));
                } else {
                    listener.onLicenseResult(true, "");
                }
            }
        };

        // Set as replyTo on the request, so LicenseService sends its answer to this handler.
        messenger = new Messenger(handler);
        Intent intent = new Intent(activity, LicenseService.class);

        // BIND_AUTO_CREATE creates the service if it is not running; connection is a field set
        // when the fragment is constructed, so it is already non-null here.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set only once the connection exists, so an onStop that comes earlier skips
            // unbinding.
            bound = true;

            // Send License Info Request, callback passed to Service via "messenger" object above
            Message message = Message.obtain(null, 1, 0, 0);
            message.replyTo = messenger;
            try {
                new Messenger(service).send(message);
            } catch (RemoteException ex) {
                ex.printStackTrace();
                LicenseStatusListener listener = (LicenseStatusListener) getArguments().getParcelable("license_status_callback");
                assert listener != null;
                // If the request cannot be delivered, the listener gets an invalid result with the
                // connection-failure string.
                listener.onLicenseResult(false, activity.getResources().getString(R.string.unable_to_connect_to_license_service));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if (connection != null && bound) {
            activity.unbindService(connection);
            bound = false;
        }
    }
}
