/*
 * Decides whether a stored session token needs a server inspection or a refresh, then reports the
 * resulting session status to an OnLoginListener. verifyToken is the entry point. It skips the
 * work when the last inspection is recent, refreshes first when expiry is near, and otherwise
 * inspects. Inspection runs as a coroutine in the activity's lifecycle scope, and its failures go
 * to handleInspectTokenError, which may try a refresh before giving up. Refreshed tokens and
 * inspection times are saved through LoginSharedPref.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.handler.DefaultLoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.InspectResult
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.MSDKError
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Coroutines launched here belong to the activity's lifecycle scope. invalidSession is called when
 * a session is closed after a refresh fails or cannot be attempted.
 */
internal class LoginTokenVerifier(activity: Activity, private val invalidSession: (LoginSession) -> Unit) :
    CoroutineScope by (activity.getLifecycleScope()) {

    /**
     * Both refreshers are built lazily on first use; this one comes from the factory for platform
     * type 3.
     */
    private val facebookTokenRefresher: LoginTokenRefresher by lazy {
        LoginHandlersFactory.getTokenRefresher(activity, 3)
    }
    private val defaultLoginTokenRefresher: LoginTokenRefresher by lazy {
        DefaultLoginTokenRefresher(this)
    }

    fun verifyToken(
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener
    ) {
        // Without a token nothing happens and the listener is not called.
        val token = session.token ?: return
        val currentTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        val lastInspectDelay =
            currentTimeInSeconds - token.lastInspectTimeInSeconds
        val inspectInterval =
            TimeUnit.MILLISECONDS.toSeconds(MSDK.configs.inspectTokenInterval)
        // Example: an interval of 3,600,000 ms is 3600 s, and an inspection 1000 s ago gives 1000
        // <= 3600. The cached status is then reported with no network call. A negative delay also
        // skips.
        if (lastInspectDelay <= inspectInterval) {
            Logger.d("no need for another inspection - last ${TimeUnit.SECONDS.toMinutes(lastInspectDelay)} minutes ago")
            listener.onSessionStatusChanged(session.status)
            return
        }
        // Seconds left before expiry, negative once expired. Example: 1800 s left with a
        // refreshTokenInterval of 7,200,000 ms (7200 s) takes the refresh branch.
        val expiringWithinSecond = token.expiryTimeInSeconds - currentTimeInSeconds
        val refreshMinimum = TimeUnit.MILLISECONDS.toSeconds(MSDK.configs.refreshTokenInterval)
        when {
            expiringWithinSecond < refreshMinimum -> {
                val isProcessing =
                    refreshToken(session, loginParams, listener) {
                        inspectToken(session, loginParams, listener)
                    }
                if (!isProcessing) { // login platform doesn't have refresh function available
                    inspectToken(session, loginParams, listener)
                }
            }

            else -> {
                val hoursUntilExpires = TimeUnit.SECONDS.toHours(expiringWithinSecond)
                Logger.d("$hoursUntilExpires hours until the token expires")
                inspectToken(session, loginParams, listener)
            }
        }
    }

    private fun inspectToken(
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener
    ) {
        val token = session.token ?: return
        // Main.immediate starts without a dispatch when already on the main thread, and the
        // listener is called on the main dispatcher.
        launch(Dispatchers.Main.immediate) {
            when (val result = LoginApi(loginParams).inspectToken(token.accessToken)) {
                is Result.Success -> {
                    val inspectResult = result.data
                    if (inspectResult.tokenStatus == InspectResult.VALID_TOKEN) {
                        // Recording the inspection time lets the next verifyToken within the
                        // inspect interval skip the network call.
                        token.lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                        LoginSharedPref.build(loginParams).saveToken(token) // save the last inspection time
                        listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE)
                        return@launch
                    }
                    // A status that is not valid and has no error code takes the closing branch
                    // below.
                    handleInspectTokenError(
                        inspectResult.error ?: "",
                        session,
                        loginParams,
                        listener
                    )
                }

                is Result.Failure -> {
                    handleInspectTokenError(result.error.code, session, loginParams, listener)
                }
            }
        }
    }

    private fun handleInspectTokenError(
        error: String,
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener
    ) {
        Logger.w("inspection error $error")
        // customise token errors
        val loginError =
            TokenErrorReason.toError(error) ?: LoginError.INVALID_TOKEN

        // Only these three codes try a refresh. Both failure paths call invalidSession and then
        // report CLOSED_WITH_ERROR: a failed refresh reports the refresher's error, and a missing
        // refresher reports loginError (INVALID_TOKEN for unmapped codes). All other codes report
        // CLOSED_WITH_ERROR without calling invalidSession.
        when (error) {
            "invalid_grant",
            "error_token_session",
            "error_token" -> {
                if (!refreshToken(session, loginParams, listener) { refreshError ->
                        // if refresh fail, it won't retry inspect again
                        invalidSession(session)
                        listener.onSessionStatusChanged(
                            LoginSessionStatus.CLOSED_WITH_ERROR,
                            refreshError
                        )
                    }
                ) {
                    invalidSession(session)
                    listener.onSessionStatusChanged(
                        LoginSessionStatus.CLOSED_WITH_ERROR,
                        loginError
                    )
                }
            }

            else -> {
                // close
                listener.onSessionStatusChanged(
                    LoginSessionStatus.CLOSED_WITH_ERROR,
                    loginError
                )
            }
        }
    }

    // return whether this platform has refresh function for token
    private fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener,
        onError: (MSDKError) -> Unit
    ): Boolean {
        Logger.d("refresh token")
        // The refresher is picked by the session's token type: type 3 uses the factory refresher,
        // types 1 and 4 use the default one, and any other type has none.
        val refresher: LoginTokenRefresher? = when {
            session.matchToken(3) -> {
                facebookTokenRefresher
            }

            session.matchToken(1)
                    || session.matchToken(4) -> {
                defaultLoginTokenRefresher
            }

            else -> null
        }
        // The refresh completes asynchronously through this callback. The Boolean returned below
        // only says whether a refresher exists, not whether the refresh worked.
        refresher?.refreshToken(session, loginParams) { result ->
            when (result) {
                is Result.Success -> {
                    val token = result.data
                    val status = LoginSessionStatus.TOKEN_AVAILABLE
                    // save refreshed token to local pref
                    LoginSharedPref.build(loginParams).saveToken(token)
                    // The in-memory session is updated after the token is saved, so later
                    // verifyToken calls read the new expiry.
                    session.token = token
                    session.status = status
                    listener.onSessionStatusChanged(status)
                }

                is Result.Failure -> {
                    onError(result.error)
                }
            }
        }
        return refresher != null
    }
}
