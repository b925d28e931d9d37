/*
 * Stand-in for the AWS Mobile Client sign-in SDK (Cognito), a sign-in service that is not rebuilt
 * here: the callback that AWSMobileClient calls once startup has completed.
 */
package com.amazonaws.mobile.client;

public interface AWSStartupHandler {
    void onComplete(AWSStartupResult awsStartupResult);
}
