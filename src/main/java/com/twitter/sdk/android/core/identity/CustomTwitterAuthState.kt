/*
 * Starts an authorization only when none is running. The launcher is started first, and it is
 * stored in authHandlerRef only if launch returns Result.Success. Any other launcher type, an
 * in-progress flag, or a failed launch all give false.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.log.Logger

class CustomTwitterAuthState : AuthState() {
    fun authorize(activity: Activity, authorizeLauncher: AuthorizeLauncher): Boolean {
        if (authorizeLauncher is AuthHandler) {
            if (isAuthorizeInProgress) {
                Logger.i("Twitter Authorize already in progress")
            } else {
                authorizeLauncher.launch(activity).let {
                    if (it is Result.Success) {
                        // compareAndSet from null fails if another handler was stored after the
                        // in-progress check. The launch has already happened by then, but false is
                        // returned.
                        val updated = authHandlerRef.compareAndSet(null, authorizeLauncher)
                        if (!updated) {
                            Logger.i("Twitter Failed to update authHandler, authorize already in progress.")
                        }
                        return updated
                    }
                }
            }
        }
        return false
    }
}
