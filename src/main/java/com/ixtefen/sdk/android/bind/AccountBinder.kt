package com.ixtefen.sdk.android.bind

import com.ixtefen.sdk.android.login.model.AuthToken

/**
 * The account-binding sessions: a guest account being bound to a platform account, and a platform
 * account being bound. Logout clears both.
 */
class AccountBinder {
    var guestBindSession: AuthToken? = null
    var platformBindSession: AuthToken? = null

    fun clearGuestBindSession() {
        guestBindSession = null
    }

    fun clearPlatformBindSession() {
        platformBindSession = null
    }
}
