// Stand-in for Twitter Kit (stubs/, see README): the service's host.
package com.twitter.sdk.android.core.internal;

public class TwitterApi {
    public String getBaseHostUrl() {
        return "https://api.twitter.com";
    }
}
