/*
 * Models the token endpoint's JSON reply and converts it into an AuthToken result: a missing or
 * empty `error` gives a filled-in token, while any other value gives a mapped failure.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.model.MSDKError

class AuthTokenResponse : BaseTokenResponse() {
    @SerializedName("refresh_expiry_time")
    var refreshExpiryTime: Long = 0

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("error")
    var error: String? = null
}

internal fun AuthTokenResponse.toAuthToken(
    loginPlatform: Int,
    errorFallback: MSDKError,
): Result<AuthToken> {
    return if (this.error.isNullOrEmpty()) {
        // The token's platform comes from the response, but loginPlatform is taken from the
        // caller, not from the reply.
        val token = AuthToken(this.accessToken, this.platform).apply {
            expiryTimeInSeconds = this@toAuthToken.expiryTimeInSeconds
            openId = this@toAuthToken.openId
            refreshToken = this@toAuthToken.refreshToken
            primaryPlatform = this@toAuthToken.primaryPlatform
            this.loginPlatform = loginPlatform
        }
        Result.Success(token)
    } else {
        // An error code that TokenErrorReason cannot map (a null result) falls back to the error
        // the caller supplied.
        val msdkError = TokenErrorReason.toError(this.error) ?: errorFallback
        Result.Failure(msdkError)
    }
}
