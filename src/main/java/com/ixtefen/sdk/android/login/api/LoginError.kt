/*
 * Fixed login errors with codes 201 to 205; TokenErrorReason maps two server codes onto them.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.model.MSDKError

object LoginError {
    @JvmField val LOGIN_FAILED = MSDKError(201, "login failed")
    @JvmField val INVALID_TOKEN = MSDKError(202, "invalid token")
    @JvmField val ACCESS_TOKEN_EXPIRED = MSDKError(203, "access token expired")
    @JvmField val ACCESS_TOKEN_INVALID_GRANT = MSDKError(204, "access token invalid grant")
    @JvmField val INVALID_LOGIN_STATUS = MSDKError(205, "invalid login status")
}
