/*
 * Exchanges a Twitter user token and its secret for an SDK token at the OAuth host. The interface
 * declares the Retrofit form POST, with source, client id and secret defaulting from
 * MetaDataProvider. Its companion builds the service, adds the device id and returns a Result.
 */
package com.ixtefen.sdk.android.login.twitter.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface TwitterLoginApi {

    /** Exchanges a Twitter user token and its secret for the SDK's token. */
    @FormUrlEncoded
    @POST("/oauth/token/twitter/exchange")
    suspend fun exchangeTwitterToken(
        @Field("twitter_access_token") userToken: String,
        @Field("twitter_token_secret") secret: String,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(false),
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String
    ): Response<AuthTokenResponse>

    companion object {
        // A getter, so a new service proxy is created on every call.
        private val retrofit
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
                .create(TwitterLoginApi::class.java)

        // secret comes last here but second in the interface. The call below uses named arguments,
        // so the differing order cannot swap the values.
        suspend fun exchangeTwitterToken(
            userToken: String,
            grant: Boolean,
            scenario: String,
            secret: String
        ): Result<AuthTokenResponse> = runCatchingError {
            // grant and scenario become create_grant and login_scenario. runCatchingError around
            // this block gives the Result.
            retrofit.exchangeTwitterToken(
                userToken = userToken,
                secret = secret,
                grant = grant,
                scenario = scenario,
                deviceId = DeviceIdManager.getDeviceId(),
            ).unwrap()
        }
    }
}
