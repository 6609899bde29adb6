package com.twitter.sdk.android.core.identity

import android.app.Activity
import com.ixtefen.sdk.android.Result

/** Starts an authorization flow from the activity; success means it started. */
interface AuthorizeLauncher {
    fun launch(activity: Activity): Result<String>
}
