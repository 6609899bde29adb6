/*
 * Asks the SDK server two things: whether the game requires the registration form in a region, and
 * what a user has done with it. Both calls are form POSTs to the OAuth host. The top-level
 * functions add the app id, unwrap the response and then check its error field. A body that parses
 * but carries an error code still ends as a Failure.
 */
package com.ixtefen.sdk.android.registration.form

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.api.GameRequirementResponse
import com.ixtefen.sdk.android.registration.form.api.UserRequirementResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The SDK server's registration form calls. */
internal interface RegistrationFormApi {
    @FormUrlEncoded
    @POST("/registration/game_requirement")
    suspend fun gameRequirement(
        @Field("app_id") appId: String,
        @Field("region") region: String,
    ): Response<GameRequirementResponse>

    @FormUrlEncoded
    @POST("/registration/user_requirement")
    suspend fun userRequirement(
        @Field("app_id") appId: String,
        @Field("region") region: String,
        @Field("access_token") accessToken: String,
    ): Response<UserRequirementResponse>
}

/**
 * A getter, so each call creates a new service proxy.
 */
private val api
    get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(RegistrationFormApi::class.java)

/** A refusal's code as its error. */
private fun throwIfError(error: String?) {
    // A null or empty error means the server did not refuse.
    if (!error.isNullOrEmpty()) {
        // A code TokenErrorReason.toError knows becomes that error. Any other code becomes
        // SERVER_ERROR with the code as its cause message.
        throw TokenErrorReason.toError(error) ?: CommonError.SERVER_ERROR.withCauseMessage(error)
    }
}

/** Whether this game requires the form in region, and the form's page. */
internal suspend fun gameRequirementResult(region: String): Result<GameRequirementResponse> = runCatchingError {
    // also returns the response unchanged after the check, so a success carries the parsed
    // response itself.
    api.gameRequirement(MetaDataProvider.appId, region).unwrap().also { throwIfError(it.error) }
}

/** What the user of token has done with the form in region. */
internal suspend fun userRequirementResult(region: String, token: String): Result<UserRequirementResponse> =
    runCatchingError {
        // The access token names the user. The error check is the same as for the game
        // requirement.
        api.userRequirement(MetaDataProvider.appId, region, token).unwrap().also { throwIfError(it.error) }
    }
