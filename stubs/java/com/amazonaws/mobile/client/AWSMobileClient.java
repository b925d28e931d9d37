/*
 * Stand-in for the AWS Mobile Client sign-in SDK (Cognito), a sign-in service that is not rebuilt
 * here: startup completes at once, and the credentials are anonymous.
 */
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;

public class AWSMobileClient {
    private static AWSMobileClient instance;

    private AWSConfiguration configuration;

    public static synchronized AWSMobileClient getInstance() {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
        return instance;
    }

    /**
     * The context is ignored in this stub, whereas the SDK uses it to read the default
     * configuration when none is given through awsConfiguration.
     */
    public InitializeBuilder initialize(Context context, AWSStartupHandler startupHandler) {
        return new InitializeBuilder(startupHandler);
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return new StaticCredentialsProvider(new AnonymousAWSCredentials());
    }

    public AWSConfiguration getConfiguration() {
        return configuration;
    }

    public class InitializeBuilder {
        private final AWSStartupHandler startupHandler;

        InitializeBuilder(AWSStartupHandler startupHandler) {
            this.startupHandler = startupHandler;
        }

        public InitializeBuilder awsConfiguration(AWSConfiguration awsConfiguration) {
            configuration = awsConfiguration;
            return this;
        }

        public void execute() {
            startupHandler.onComplete(new AWSStartupResult());
        }
    }
}
