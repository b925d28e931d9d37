/*
 * Starts the AWS mobile client from a raw configuration resource bundled with the app, then, once
 * startup completes, installs a default IdentityManager built from the same configuration and asks
 * it for the identity. On success the cached user ID goes into userId and the listener hears true;
 * an identity error makes it hear false. The initialized flag lets the startup run only once per
 * instance.
 */
package com.talretor.onyxcamera.aws;

import android.content.Context;

import com.amazonaws.mobile.auth.core.IdentityHandler;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.AWSStartupHandler;
import com.amazonaws.mobile.client.AWSStartupResult;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigListener;

import timber.log.Timber;

public class ConfigFetcher {
    private RemoteConfigListener setupCallback;
    private AWSConfiguration awsConfiguration;
    public String userId;
    public boolean initialized = false;

    public ConfigFetcher() {}

    /**
     * Each call replaces the listener, but only the first call starts the client; the handler
     * reads the field when it fires, so a later listener hears only from a startup still pending
     * from the first call.
     */
    public void initialize(final Context context, RemoteConfigListener setupCallback) {
        this.setupCallback = setupCallback;

        if (!initialized) {
            // The raw resource is looked up by name at run time; getIdentifier returns 0 when no
            // resource of that name and type exists.
            final int configId = context.getResources()
                    .getIdentifier("onyx_camera_awsconfiguration", "raw", context.getPackageName());

            awsConfiguration = new AWSConfiguration(context, configId);

            AWSMobileClient.InitializeBuilder initializeBuilder = AWSMobileClient.getInstance()
                    .initialize(context, createStartupHandler(context));

            initializeBuilder.awsConfiguration(awsConfiguration);
            initializeBuilder.execute();

            initialized = true;
        }
    }

    private AWSStartupHandler createStartupHandler(final Context context) {
        return new AWSStartupHandler() {
            @Override
            public void onComplete(final AWSStartupResult awsStartupResult) {
                // The default IdentityManager is replaced on every completed startup and built
                // from the configuration loaded in initialize.
                IdentityManager.setDefaultIdentityManager(new IdentityManager(context, awsConfiguration));

                IdentityManager.getDefaultIdentityManager().getUserID(new IdentityHandler() {
                    @Override
                    public void onIdentityId(String id) {
                        Timber.d("Identity ID = " + id);

                        userId = IdentityManager.getDefaultIdentityManager().getCachedUserID();

                        setupCallback.onConfigReady(true);
                    }

                    @Override
                    public void handleError(Exception exception) {
                        Timber.e("Error in retrieving the identity" + exception);
                        setupCallback.onConfigReady(false);
                    }
                });
            }
        };
    }
}
