// Stand-in for Twitter Kit (stubs/, see README): its core holds the app's consumer key and secret
// and the session manager. No network call is made.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static volatile TwitterCore instance;
    private final TwitterAuthConfig authConfig;
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    private TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /** Sets Twitter Kit up with the app's consumer key and secret; a later call starts afresh. */
    public static void initialize(TwitterAuthConfig authConfig) {
        instance = new TwitterCore(authConfig);
    }

    public static TwitterCore getInstance() {
        if (instance == null) throw new IllegalStateException("Twitter Kit is not initialized");
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
