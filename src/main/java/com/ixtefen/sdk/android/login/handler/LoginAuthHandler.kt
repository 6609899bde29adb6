package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams

/**
 * Logs in on one platform from the SDK login activity, which sets the callback and calls authorize
 * (or onRestoreSavedInstanceState when the activity is recreated); the callback gets the token.
 */
abstract class LoginAuthHandler(activity: Activity) {
    var callback: Callback<AuthToken>? = null

    abstract fun authorize(loginParams: LoginParams)

    open fun onRestoreSavedInstanceState() {}
}
