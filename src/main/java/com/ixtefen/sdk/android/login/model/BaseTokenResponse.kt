/*
 * Gson model of the token fields in the SDK server's JSON, mapped from snake_case names. Fields
 * absent from the JSON keep the defaults set here.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

/** The token fields of the SDK server's answers. */
open class BaseTokenResponse {
    @SerializedName("access_token")
    var accessToken: String = ""

    @SerializedName("open_id")
    var openId: String? = null

    @SerializedName("platform")
    var platform: Int = 0

    @SerializedName("primary_platform")
    var primaryPlatform: Int = 0

    /**
     * In seconds, not milliseconds.
     */
    @SerializedName("expiry_time")
    var expiryTimeInSeconds: Long = 0
}
