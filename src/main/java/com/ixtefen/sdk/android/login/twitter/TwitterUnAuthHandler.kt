package com.ixtefen.sdk.android.login.twitter

import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.twitter.sdk.android.core.TwitterCore

/** Signs out of Twitter by clearing Twitter Kit's active session. */
internal class TwitterUnAuthHandler : LoginUnAuthHandler {
    override suspend fun unAuthorize(): Boolean {
        TwitterCore.getInstance().sessionManager.clearActiveSession()
        return true
    }
}
