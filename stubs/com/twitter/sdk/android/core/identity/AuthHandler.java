// Stand-in for Twitter Kit (stubs/, see README): one authorization's handler. The result of the
// flow it started (the Twitter app's or the web page's) comes back to it as an activity result.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

public abstract class AuthHandler {
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_TOKEN_SECRET = "ts";
    public static final String EXTRA_AUTH_ERROR = "auth_error";

    private final TwitterAuthConfig authConfig;
    private final Callback<TwitterSession> callback;
    protected final int requestCode;

    public AuthHandler(TwitterAuthConfig authConfig, Callback<TwitterSession> callback, int requestCode) {
        this.authConfig = authConfig;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    /** A token and secret give the session; else the error carried, or a failure by the result code. */
    void handleOnActivityResult(int resultCode, Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String secret = data == null ? null : data.getStringExtra(EXTRA_TOKEN_SECRET);
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            callback.success(new Result<>(new TwitterSession(new TwitterAuthToken(token, secret))));
        } else if (data != null && data.getSerializableExtra(EXTRA_AUTH_ERROR) instanceof TwitterAuthException) {
            callback.failure((TwitterAuthException) data.getSerializableExtra(EXTRA_AUTH_ERROR));
        } else {
            callback.failure(new TwitterAuthException(resultCode == Activity.RESULT_CANCELED
                    ? "Authorization was canceled." : "Authorization failed, no token in the result."));
        }
    }
}
