/*
 * Exchanges a Google access token for the SDK's AuthTokenResponse over the OAUTH host. The
 * interface declares a form-encoded POST, and the companion wrapper supplies the device id and the
 * MetaDataProvider defaults. It runs the call in runCatchingError and unwraps the Retrofit
 * Response into a Result.
 */
package com.ixtefen.sdk.android.login.google.api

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

internal interface GoogleLoginApi {

    /**
     * The defaults for source, client_id and client_secret are read from MetaDataProvider each
     * time the method is called.
     */
    @FormUrlEncoded
    @POST("/oauth/token/google/exchange")
    suspend fun exchangeGoogleToken(
        @Field("google_access_token") userToken: String,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(false),
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String
    ): Response<AuthTokenResponse>

    companion object {
        // The getter has no backing field, so each access builds a new proxy from RetrofitFactory.
        private val retrofit
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
                .create(GoogleLoginApi::class.java)

        suspend fun exchangeGoogleToken(
            userToken: String,
            grant: Boolean,
            scenario: String
        ): Result<AuthTokenResponse> = runCatchingError {

            val googleApi = retrofit
            // The device id is read inside the runCatchingError block, together with the request
            // itself.
            val deviceId = DeviceIdManager.getDeviceId()

            // unwrap turns the raw Response into the body that becomes the Result's value.
            googleApi.exchangeGoogleToken(
                userToken = userToken,
                grant = grant,
                scenario = scenario,
                deviceId = deviceId,
            ).unwrap()
        }
    }
}
