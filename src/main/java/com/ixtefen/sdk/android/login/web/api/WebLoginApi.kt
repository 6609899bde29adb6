/*
 * Exchanges the code from a web login's redirect URL for an SDK token with a Retrofit form POST to
 * the OAuth host. The redirect URL, client id and client secret default from LoginConstants and
 * MetaDataProvider. The companion wraps the call so callers get a Result.
 */
package com.ixtefen.sdk.android.login.web.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The SDK server's exchange of a web login page's code for a token. */
internal interface WebLoginApi {

    /**
     * Only code has no default, so a Kotlin caller passes just the code.
     */
    @FormUrlEncoded
    @POST("/oauth/token/code/exchange")
    suspend fun exchangeCode(
        @Field("code") code: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(false),
    ): Response<AuthTokenResponse>

    companion object {
        // Creates a new service on each call. LoginWebAuthHandler.handleRedirectUri calls this on
        // the IO dispatcher.
        suspend fun exchangeCode(code: String): Result<AuthTokenResponse> = runCatchingError {
            RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(WebLoginApi::class.java).exchangeCode(code).unwrap()
        }
    }
}
