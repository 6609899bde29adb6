/*
 * Exchanges a Google Play Games server auth code for an SDK token at the OAuth host. The interface
 * declares the Retrofit form POST. Its companion builds the service, fills in the device id and
 * leaves source, client id and secret to the interface's defaults. The answer comes back as a
 * Result.
 */
package com.ixtefen.sdk.android.login.pgs.api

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

/** The SDK server's Play Games call: a one-time server auth code becomes an SDK token. */
internal interface PlayGamesApi {

    /**
     * When a Kotlin caller leaves out source, client_id or client_secret, the defaults are read
     * from MetaDataProvider. Retrofit sends every parameter as a form field.
     */
    @FormUrlEncoded
    @POST("/oauth/token/google_play_games/exchange")
    suspend fun exchangeGooglePlayGamesToken(
        @Field("server_auth_code") serverAuthCode: String,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(false),
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String
    ): Response<AuthTokenResponse>

    companion object {
        // A getter, so each call asks RetrofitFactory again and creates a new service proxy.
        private val retrofit
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
                .create(PlayGamesApi::class.java)

        // grant and scenario go out as create_grant and login_scenario. The block runs inside
        // runCatchingError, which produces the Result.
        suspend fun exchangeGooglePlayGamesToken(
            serverAuthCode: String,
            grant: Boolean,
            scenario: String
        ): Result<AuthTokenResponse> = runCatchingError {
            // Named arguments let the interface's defaults fill the fields that are not passed
            // here.
            retrofit.exchangeGooglePlayGamesToken(
                serverAuthCode = serverAuthCode,
                grant = grant,
                scenario = scenario,
                deviceId = DeviceIdManager.getDeviceId(),
            ).unwrap()
        }
    }
}
