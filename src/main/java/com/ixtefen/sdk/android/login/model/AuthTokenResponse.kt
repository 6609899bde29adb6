package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

class AuthTokenResponse : BaseTokenResponse() {
    @SerializedName("refresh_expiry_time")
    var refreshExpiryTime: Long = 0

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    /**
     * A non-empty value makes toAuthToken return a failure instead of a token.
     */
    @SerializedName("error")
    var error: String? = null
}
