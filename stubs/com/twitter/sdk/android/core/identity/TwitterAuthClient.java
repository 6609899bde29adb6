// Stand-in for Twitter Kit (stubs/, see README): the client a login goes through. The subclass
// starts the authorization; its activity result ends it and answers the handler's callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public abstract class TwitterAuthClient {
    protected final TwitterAuthConfig authConfig;
    protected final SessionManager<TwitterSession> sessionManager;
    protected final AuthState authState;

    public TwitterAuthClient(TwitterCore twitterCore, TwitterAuthConfig authConfig,
                             SessionManager<TwitterSession> sessionManager, AuthState authState) {
        this.authConfig = authConfig;
        this.sessionManager = sessionManager;
        this.authState = authState;
    }

    public abstract void authorize(Activity activity, Callback<TwitterSession> callback);

    /** Ends the authorization in progress whose handler has this request code and answers it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AuthHandler handler = authState.getAuthHandler();
        if (handler == null || handler.requestCode != requestCode) return;
        authState.endAuthorize();
        handler.handleOnActivityResult(resultCode, data);
    }

    /** Makes a successful login's session the active one before passing the answer on. */
    public static class CallbackWrapper extends Callback<TwitterSession> {
        private final SessionManager<TwitterSession> sessionManager;
        private final Callback<TwitterSession> callback;

        public CallbackWrapper(SessionManager<TwitterSession> sessionManager, Callback<TwitterSession> callback) {
            this.sessionManager = sessionManager;
            this.callback = callback;
        }

        @Override
        public void success(Result<TwitterSession> result) {
            sessionManager.setActiveSession(result.data);
            callback.success(result);
        }

        @Override
        public void failure(TwitterException exception) {
            callback.failure(exception);
        }
    }
}
