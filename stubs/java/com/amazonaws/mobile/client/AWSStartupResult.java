/*
 * Stand-in for the AWS Mobile Client sign-in SDK (Cognito), a sign-in service that is not rebuilt
 * here: what AWSStartupHandler receives when startup has completed.
 */
package com.amazonaws.mobile.client;

public class AWSStartupResult {
}
