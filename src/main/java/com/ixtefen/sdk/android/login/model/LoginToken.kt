package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * A token of the SDK server. platform is the account's own platform, primaryPlatform its main one,
 * loginPlatform the one this login went through.
 */
open class LoginToken(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("platform") val platform: Int,
) : Serializable {
    @SerializedName("openId")
    var openId: String? = null

    @SerializedName("expiryTime")
    var expiryTimeInSeconds: Long = 0

    @SerializedName("primaryPlatform")
    var primaryPlatform: Int = 0

    @SerializedName("loginPlatform")
    var loginPlatform: Int = 0

    /** Has an access token that has not expired. */
    val isValid: Boolean
        get() = accessToken.isNotEmpty() &&
            expiryTimeInSeconds > TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
}
