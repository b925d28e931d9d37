/*
 * Stand-in for the AWS Mobile auth SDK (Cognito), a sign-in service that is not rebuilt here: each
 * manager hands out one identity id, made of the configured region and a random UUID.
 */
package com.amazonaws.mobile.auth.core;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;

import java.util.UUID;

public class IdentityManager {
    private static IdentityManager defaultIdentityManager;

    private final String identityId;

    public IdentityManager(Context context, AWSConfiguration awsConfiguration) {
        String region = awsConfiguration.optJsonObject("CredentialsProvider")
                .optJSONObject("CognitoIdentity").optJSONObject("Default").optString("Region");
        identityId = region + ":" + UUID.randomUUID();
    }

    public static void setDefaultIdentityManager(IdentityManager identityManager) {
        defaultIdentityManager = identityManager;
    }

    public static IdentityManager getDefaultIdentityManager() {
        return defaultIdentityManager;
    }

    public void getUserID(IdentityHandler handler) {
        handler.onIdentityId(identityId);
    }

    public String getCachedUserID() {
        return identityId;
    }
}
