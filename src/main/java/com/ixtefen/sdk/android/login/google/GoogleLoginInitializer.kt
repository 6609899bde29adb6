package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler

/** The Google login module (type 8), registered in the manifest's startup provider as the login core is. */
class GoogleLoginInitializer : LoginComponent() {
    override val supportPlatformTypes: IntArray = intArrayOf(8)

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler = GoogleAuthHandler(activity, activityResultCaller)
}
