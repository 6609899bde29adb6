/*
 * Holds a login token together with its refresh token and last-inspect time, and moves platform
 * values that Gson read from the `login_platform` and `main_active_platform` keys into the
 * inherited platform fields.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

class AuthToken(accessToken: String, originalPlatform: Int) :
    LoginToken(accessToken, originalPlatform) {
    @SerializedName("refreshToken")
    var refreshToken: String? = null

    @SerializedName("lastInspectTime")
    var lastInspectTimeInSeconds: Long = 0

    @SerializedName("login_platform")
    private var loginPlatformV4: Int = 0

    @SerializedName("main_active_platform")
    private var primaryPlatformV4: Int = 0

    internal fun updateFromV4Cache(): AuthToken {
        // Copies a value only when the key-read value is nonzero and the inherited one is still 0,
        // then clears the source; a set value is never overwritten and repeat calls do nothing
        // (e.g. 5 and 0 become 0 and 5).
        if (primaryPlatformV4 != 0 && primaryPlatform == 0) {
            primaryPlatform = primaryPlatformV4
            primaryPlatformV4 = 0
        }
        if (loginPlatformV4 != 0 && loginPlatform == 0) {
            loginPlatform = loginPlatformV4
            loginPlatformV4 = 0
        }
        return this
    }

    fun resetLastInspectTime(): AuthToken {
        lastInspectTimeInSeconds = 0
        return this
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
