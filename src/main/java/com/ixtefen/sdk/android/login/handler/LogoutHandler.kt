/*
 * Logs the user out by choosing a usable token, calling the server logout on the IO dispatcher,
 * unauthorizing third-party platforms, and reporting one combined result to a listener. The
 * listener and a destroy watcher on the activity are stored while the request runs. Whichever
 * comes first, the result in notifyListener or the activity's destroy callback, clears the stored
 * listener. The local session is cleared either up front, when server errors are ignored, or only
 * after a successful server logout. logoutLocally skips the server entirely.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCoroutineScope
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.LoginUnAuthManager
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.model.AuthToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * Handle the logout process
 *
 */
class LogoutHandler(
    private val activity: Activity,
    private val accountBinder: AccountBinder,
) : CoroutineScope by activity.getCoroutineScope() {

    /**
     * Set by whenDestroy when a server logout starts, and unregistered in notifyListener.
     */
    private var activityMonitor: ActivityLifecycleCompat.ActivityLifecycleRegister? = null
    private var listenerRef: OnLogoutListener? = null

    /**
     * Main logout. Logs out with the server and third-party platforms, then notifies the listener
     */
    fun logout(listener: OnLogoutListener?, ignoreServerError: Boolean) {
        // The active session token is used only while valid. Otherwise the last login token is
        // used without a validity check.
        val token = AccountManagerInternal.activeSession?.token?.takeIf { it.isValid }
            ?: AccountManagerInternal.lastLoginToken
        // This runs before the token checks, so the local session is cleared even when the
        // listener then receives false.
        if (ignoreServerError) {
            clearLocalLoginSession()
        }

        // With no token or an empty access token, no request is made and the listener is not
        // stored.
        if (token == null) {
            listener?.onLogout(false)
            return
        } else if (token.accessToken.isEmpty()) {
            listener?.onLogout(false)
            return
        } else {
            val accessToken = token.accessToken
            listenerRef = listener
            val activityFullName = activity::class.qualifiedName.orEmpty()
            val activityKey = "$activityFullName:${activity.hashCode()}"
            // Dropping the listener on destroy keeps a late result from reaching a destroyed
            // activity. The logout itself still continues.
            activityMonitor = activity.whenDestroy {
                Logger.i("$activityKey is destroying, clearing logout listener")
                listenerRef = null
            }
            // GlobalScope is used rather than this activity-bound scope, so the server call is not
            // cancelled with the activity.
            GlobalScope.launch(Dispatchers.Main) {
                requestServerLogout(accessToken, token)
                    .onEach { logoutResult: Result<String> ->
                        if (logoutResult is Result.Success && !ignoreServerError) {
                            clearLocalLoginSession()
                        }
                    }
                    .combine(flow {
                        // Each side emits once, so combine yields a single value after both
                        // finish. The third-party result is only logged and never affects success.
                        emit(logoutThirdPartyPlatformsInternal())
                    }) { logoutResult: Result<String>, isThirdPlatformLogoutSuccess: Boolean ->
                        ignoreServerError || logoutResult is Result.Success
                    }
                    .catch {
                        Logger.e(it)
                        // Any exception upstream, such as from the server call or the
                        // unauthorization, reports failure.
                        notifyListener(success = false)
                    }
                    .collect { isLogoutSuccess: Boolean ->
                        Logger.i("Handling logout result: $isLogoutSuccess, if listener exists: ${listenerRef != null}")
                        notifyListener(isLogoutSuccess)
                    }
            }
        }
    }

    /**
     * Notify logout listener the result
     */
    private fun notifyListener(success: Boolean) {
        if (success) {
            // Global logout notification happens only on success. Failures only reach the
            // listener.
            AccountManagerInternal.notifyLogoutSuccess()
        }

        listenerRef?.onLogout(success)
        // Clearing the reference means each logout call notifies its listener at most once.
        listenerRef = null
        activityMonitor?.unregister()
        activityMonitor = null
    }

    private fun clearLocalLoginSession() {
        AccountManagerInternal.clearLoginSession()
        accountBinder.clearGuestBindSession()
        accountBinder.clearPlatformBindSession()
    }

    private fun requestServerLogout(accessToken: String, token: AuthToken): Flow<Result<String>> {
        return flow {
            val result = withContext(MSDKDispatchers.IO) {
                // A missing refresh token is sent as an empty string.
                LoginApi.logout(accessToken, token.refreshToken.orEmpty()).also { result ->
                    Logger.i("logging out with server: $result")
                }
            }
            emit(result)
        }
    }

    fun logoutLocally() {
        launch(Dispatchers.Main.immediate) {
            // This starts its own coroutine and is not awaited, so the session clear and success
            // notice below do not wait for unauthorization to finish.
            logoutThirdPartyPlatforms()
            clearLocalLoginSession()
            AccountManagerInternal.notifyLogoutSuccess()
        }
    }

    /**
     * Logout third-party platforms
     */
    internal suspend fun logoutThirdPartyPlatformsInternal(): Boolean =
        LoginUnAuthManager(activity)
            .unAuthorize()
            .also { result ->
                Logger.i("logging out third-party platforms, result: $result")
            }

    /**
     * Logout third-party platforms without a server request, for callers outside coroutines
     */
    fun logoutThirdPartyPlatforms() {
        launch(Dispatchers.Main.immediate) {
            // The result is only logged. Callers get no success or failure back.
            logoutThirdPartyPlatformsInternal()
        }
    }

}
