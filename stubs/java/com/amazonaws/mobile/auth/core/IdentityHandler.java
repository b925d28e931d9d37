/*
 * Stand-in for the AWS Mobile auth SDK (Cognito), a sign-in service that is not rebuilt here:
 * receives the identity id, or the error that kept one from being had.
 */
package com.amazonaws.mobile.auth.core;

public interface IdentityHandler {
    void onIdentityId(String identityId);

    void handleError(Exception exception);
}
