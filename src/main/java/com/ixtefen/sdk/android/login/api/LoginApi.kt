/*
 * Declares Retrofit form POSTs for guest login and logout, and wraps them in companion functions
 * that return a Result instead of throwing. Each call builds a new service on the OAUTH host's
 * current base URL with the shared client. securityApis exposes both paths so they can be
 * registered as credential-carrying calls.
 */
package com.ixtefen.sdk.android.login.api

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The SDK server's login calls. The server answers a refusal with an "error" code. */
internal interface LoginApi {

    /**
     * The default fields are read from the settings at call time; only the device id has to be
     * passed.
     */
    @FormUrlEncoded
    @POST(GUEST_LOGIN_PATH)
    suspend fun guestLogin(
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(false),
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("device_id") deviceId: String,
    ): Response<AuthTokenResponse>

    @FormUrlEncoded
    @POST(LOGOUT_PATH)
    suspend fun logout(
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String,
    ): Response<ErrorResponse>

    /**
     * The body of the logout reply; a null or empty error means the server accepted the logout.
     */
    class ErrorResponse {
        @SerializedName("error")
        var error: String? = null
    }

    companion object {
        const val GUEST_LOGIN_PATH = "/oauth/guest/token/grant"
        const val LOGOUT_PATH = "/oauth/logout"

        /**
         * This is a getter, not a stored field, so each use creates a new Retrofit and service
         * proxy.
         */
        private val api
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(LoginApi::class.java)

        fun securityApis(): List<String> = listOf(GUEST_LOGIN_PATH, LOGOUT_PATH)

        /** A guest token; the guest cookie the server set before makes it the same guest. */
        suspend fun guestLogin(): Result<AuthTokenResponse> = runCatchingError {
            // A non-2xx status or an empty body throws SERVER_ERROR, which runCatchingError
            // returns as a Failure.
            api.guestLogin(deviceId = DeviceIdManager.getDeviceId()).unwrap()
        }

        /** The server forgets the token; a refusal is the mapped error. */
        suspend fun logout(accessToken: String, refreshToken: String): Result<String> = runCatchingError {
            val error = api.logout(accessToken, refreshToken).unwrap().error
            // A successful HTTP reply can still carry a refusal. For example, "invalid_grant"
            // becomes ACCESS_TOKEN_INVALID_GRANT, and an unlisted code becomes SERVER_ERROR with
            // the code as its cause.
            if (!error.isNullOrEmpty()) {
                throw TokenErrorReason.toError(error) ?: CommonError.SERVER_ERROR.withCauseMessage(error)
            }
            ""
        }
    }
}
