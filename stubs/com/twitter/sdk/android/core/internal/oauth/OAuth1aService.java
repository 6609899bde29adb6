// Stand-in for Twitter Kit (stubs/, see README): the OAuth 1.0a web flow's URLs. It asks the
// service for no request token (no network call): the authorize page names the consumer key.
package com.twitter.sdk.android.core.internal.oauth;

import android.net.Uri;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.internal.TwitterApi;

public class OAuth1aService {
    private final TwitterApi api;

    public OAuth1aService(TwitterCore twitterCore, TwitterApi api) {
        this.api = api;
    }

    /** Where the authorize page sends the browser once the user has decided. */
    public String buildCallbackUrl() {
        return "twittersdk://callback";
    }

    public String getAuthorizeUrl(TwitterAuthConfig config) {
        return Uri.parse(api.getBaseHostUrl() + "/oauth/authorize").buildUpon()
                .appendQueryParameter("oauth_consumer_key", config.getConsumerKey())
                .appendQueryParameter("oauth_callback", buildCallbackUrl())
                .build().toString();
    }
}
