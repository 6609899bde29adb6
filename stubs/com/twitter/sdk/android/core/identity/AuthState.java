// Stand-in for Twitter Kit (stubs/, see README): the authorization in progress, if any.
package com.twitter.sdk.android.core.identity;

import java.util.concurrent.atomic.AtomicReference;

public class AuthState {
    protected final AtomicReference<AuthHandler> authHandlerRef = new AtomicReference<>();

    public boolean isAuthorizeInProgress() {
        return authHandlerRef.get() != null;
    }

    public AuthHandler getAuthHandler() {
        return authHandlerRef.get();
    }

    public void endAuthorize() {
        authHandlerRef.set(null);
    }
}
