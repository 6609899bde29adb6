/*
 * Drives Twitter login for an activity. It tries SSO first, then the web OAuth fragment, and
 * reports failure to the callback only if neither starts. For the OAuth path this client is the
 * fragment's ActivityResultCallback. onActivityResult forwards to the base class with
 * authConfig.requestCode, the same code both handlers are built with. One auth state shared by all
 * instances keeps a single authorization in progress at a time.
 */
package com.twitter.sdk.android.core.identity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import com.ixtefen.sdk.android.log.Logger
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.TwitterAuthException
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterSession

internal class CustomTwitterAuthClient @SuppressLint("VisibleForTests") constructor(
    private val ssoAuthLauncher: ActivityResultLauncher<Intent>,
    core: TwitterCore = TwitterCore.getInstance()
) : TwitterAuthClient(core, core.authConfig, core.sessionManager, AUTH_STATE_INSTANCE), ActivityResultCallback<ActivityResult> {

    companion object {
        /**
         * Shared across every instance, so while one client's handler is stored, authorize calls
         * from any other instance are refused.
         */
        private val AUTH_STATE_INSTANCE = CustomTwitterAuthState()
    }

    override fun authorize(activity: Activity, callback: Callback<TwitterSession>) {
        if (activity.isFinishing) {
            Logger.d("Twitter Cannot authorize, activity is finishing.")
            return
        }
        handleAuthorize(activity, callback)
    }

    private fun handleAuthorize(activity: Activity, callback: Callback<TwitterSession>) {
        val loginCallback = CallbackWrapper(sessionManager, callback)
        // Short-circuit order: OAuth runs only when SSO returns false. This covers both an
        // unavailable or failed SSO launch and an authorization already in progress. The failure
        // callback fires only when both return false.
        if (!authorizeUsingSSO(activity, loginCallback) && !authorizeUsingOAuth(activity, loginCallback)) {
            loginCallback.failure(TwitterAuthException("Authorize failed."))
        }
    }

    private fun authorizeUsingSSO(activity: Activity, loginCallback: CallbackWrapper): Boolean {
        // The handler is built only after isAvailable is true, so no launcher call happens when no
        // SSO app is installed.
        return SSOAuthHandler.isAvailable(activity) && run {
            Logger.i("Twitter Using SSO")
            val authHandler = CustomSSOAuthHandler(
                ssoAuthLauncher, authConfig, loginCallback
            )
            AUTH_STATE_INSTANCE.authorize(activity, authHandler)
        }
    }

    private fun authorizeUsingOAuth(
        activity: Activity,
        loginCallback: CallbackWrapper
    ): Boolean {
        Logger.i("Twitter Using OAuth")
        val authHandler = CustomTwitterOAuthHandler(
            authConfig, loginCallback, this
        )
        return AUTH_STATE_INSTANCE.authorize(activity, authHandler)
    }

    override fun onActivityResult(result: ActivityResult) {
        // The real request code is not in ActivityResult, so authConfig.requestCode is supplied to
        // match the handlers' code.
        onActivityResult(authConfig.requestCode, result.resultCode, result.data)
    }

    /**
     * Call after the activity is recreated, so that a surviving OAuth fragment again reports its
     * result to this client.
     */
    fun onRestoreSavedInstanceState(activity: Activity) {
        CustomTwitterOAuthHandler.onRestoreSavedInstanceState(activity, this)
    }
}
