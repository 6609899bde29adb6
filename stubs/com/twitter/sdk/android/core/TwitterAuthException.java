// Stand-in for Twitter Kit (stubs/, see README): a failed or cancelled authorization.
package com.twitter.sdk.android.core;

public class TwitterAuthException extends TwitterException {
    public TwitterAuthException(String message) {
        super(message);
    }
}
