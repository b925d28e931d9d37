package com.talretor.onyxcamera.licensing;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

// Forwards the license status reported by LicenseValidator to all registered clients
public class LicenseService extends Service implements LicenseValidator.LicenseListener {
    private LicenseValidator.LicenseListener callback;
    private LicenseService service;

    ArrayList<Messenger> clients = new ArrayList<>(); // Keep track of all current registered clients.
    final Messenger messenger = new Messenger(new IncomingHandler());

    public LicenseService() {
    }

    @Override
    public void onCreate() {
        // Stored so the inner handler can pass this service as both Context and listener.
        this.service = this;
        this.callback = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onLicenseResult(boolean result, String message) {
        // Walks backward so removing a dead client does not skip the next index.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                // The result is sent as arg1 (1 valid, 0 not), with what set to 1, and the text
                // message, if any, in the data bundle.
                Message reply = Message.obtain(null, 1, result ? 1 : 0, 0);
                reply.getData().putString("message", message);
                clients.get(i).send(reply);
            } catch (RemoteException e) {
                // A RemoteException means the client's process is gone, so it is dropped for good.
                clients.remove(i);
            }
        }
    }

    // Handler of incoming messages from clients.
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // A repeated request adds the same Messenger again, and it then gets each
                    // later result once per copy.
                    clients.add(message.replyTo);

                    LicenseValidator licenseValidator = new LicenseValidator(callback);
                    // Every request starts a new validation with usage count 0, even if one is
                    // already running.
                    licenseValidator.validate(service, new LicenseChecker().getLicenseKey(service));
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }
}
