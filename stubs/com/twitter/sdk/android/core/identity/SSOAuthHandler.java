// Stand-in for Twitter Kit (stubs/, see README): single sign-on through the Twitter app, available
// when the app's SingleSignOnActivity resolves.
package com.twitter.sdk.android.core.identity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

public class SSOAuthHandler extends AuthHandler {
    static final String TWITTER_PACKAGE = "com.twitter.android";

    public SSOAuthHandler(TwitterAuthConfig authConfig, Callback<TwitterSession> callback, int requestCode) {
        super(authConfig, callback, requestCode);
    }

    public static boolean isAvailable(Context context) {
        return availableSSOPackage(context.getPackageManager()) != null;
    }

    /** The Twitter app's package when its SingleSignOnActivity resolves, else null. */
    public static String availableSSOPackage(PackageManager packageManager) {
        Intent intent = new Intent().setComponent(
                new ComponentName(TWITTER_PACKAGE, TWITTER_PACKAGE + ".SingleSignOnActivity"));
        return packageManager.resolveActivity(intent, 0) == null ? null : TWITTER_PACKAGE;
    }
}
