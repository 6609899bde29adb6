/*
 * Sets up the Twitter login for platform type 11. create initializes Twitter Kit with the consumer
 * key and secret from the app metadata, then runs the base component's create. buildAuthHandler
 * makes a TwitterAuthHandler for the login activity and passes it the activity result caller.
 */
package com.ixtefen.sdk.android.login.twitter

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterCore

/** The Twitter login module (type 11): gives Twitter Kit the app's consumer key and secret. */
class TwitterLoginInitializer : LoginComponent() {
    override val supportPlatformTypes: IntArray = intArrayOf(11)

    override fun create(context: Context): PlatformComponent {
        // Runs before super.create, so Twitter Kit is initialized before anything the base create
        // does. TwitterCore.getInstance, used on sign-out, needs this.
        TwitterCore.initialize(
            TwitterAuthConfig(MetaDataProvider.twitterConsumerKey, MetaDataProvider.twitterConsumerSecret)
        )
        return super.create(context)
    }

    /**
     * platformType is not used, since 11 is the only supported type.
     */
    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler = TwitterAuthHandler(activity, activityResultCaller)
}
