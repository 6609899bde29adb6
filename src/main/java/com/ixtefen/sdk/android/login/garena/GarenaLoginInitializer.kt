package com.ixtefen.sdk.android.login.garena

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler

/** The web login module (manifest, startup provider): the web page (type 1) and the e-mail page (type 13). */
class GarenaLoginInitializer : LoginComponent() {
    override val supportPlatformTypes: IntArray = intArrayOf(1, 13)

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler = GarenaWebAuthHandler(activity, activityResultCaller)
}
