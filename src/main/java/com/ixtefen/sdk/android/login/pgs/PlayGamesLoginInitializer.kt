package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler

/** The Play Games login module (platform type 14), started from the manifest's startup provider. */
class PlayGamesLoginInitializer : LoginComponent() {
    override val supportPlatformTypes: IntArray = intArrayOf(14)

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler = PlayGamesAuthHandler(activity)
}
