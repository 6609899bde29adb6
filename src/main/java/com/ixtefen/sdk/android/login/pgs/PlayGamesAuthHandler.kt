/*
 * Runs the Play Games login for the third-party auth flow and reports each early failure through
 * the inherited callback. authorize checks the Play services state and the configured app id, then
 * asks the sign-in client whether a user is already authenticated. If one is, it goes straight to
 * requestAuthToken; otherwise login shows sign-in first. requestAuthToken needs a client id from
 * metadata, obtains a server auth code and passes it to the inherited exchangeToken with the Play
 * Games exchange call.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.pgs.api.PlayGamesApi
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.android.gms.games.PlayGames

internal class PlayGamesAuthHandler(activity: Activity) : ThirdPartyAuthHandler(activity) {
    override val platformType: Int = 14
    /**
     * The client is created on first use, which comes only after authorize's checks have passed,
     * and is then reused.
     */
    private val gamesSignInClient by lazy { PlayGames.getGamesSignInClient(activity) }

    override fun authorize(loginParams: LoginParams) {
        when (val r = GooglePlayServiceChecker.getServiceState()) {
            is Result.Success -> {}
            is Result.Failure -> {
                // A failed Play services check is forwarded unchanged and stops the flow before
                // any Play Games call.
                callback?.onResult(r)
                return
            }
        }
        if (!MetaDataProvider.hasGooglePlayGameAppId()) {
            Logger.e("Google Play Games app id is invalid")
            callback?.onResult(
                Result.Failure(
                    CommonError.INVALID_PARAMETERS.withCauseMessage(
                        "Google Play Games app id is invalid"
                    )
                )
            )
            return
        }
        // A failed check task is handled as "not signed in," so the user is asked to sign in
        // instead of getting an error.
        gamesSignInClient.isAuthenticated().addOnCompleteListener { task ->
            if (task.isSuccessful && task.result.isAuthenticated) {
                requestAuthToken()
            } else {
                login()
            }
        }
    }

    /**
     * Sign-out always reports success without calling anything.
     */
    override suspend fun unAuthorize(): Boolean = true

    private fun login() {
        Logger.d("Request Play Games login")
        gamesSignInClient.signIn().addOnCompleteListener { task ->
            if (task.isSuccessful && task.result.isAuthenticated) {
                requestAuthToken()
            } else {
                // A sign-in that fails or comes back unauthenticated ends the flow with
                // LOGIN_FAILED, carrying the exception message, which may be null.
                callback?.onResult(
                    Result.Failure(
                        LoginError.LOGIN_FAILED.withCauseMessage(
                            task.exception?.localizedMessage
                        )
                    )
                )
            }
        }
    }

    private fun requestAuthToken() {
        val webClientId = MetaDataProvider.getGooglePlayGamesClientId()
        // An empty client id ends the flow here, because the server access request needs it.
        if (webClientId.isEmpty()) {
            Logger.e("Google Play Games Client Id is invalid")
            callback?.onResult(
                Result.Failure(
                    CommonError.INVALID_PARAMETERS.withCauseMessage(
                        "Google Play Games Client Id is invalid"
                    )
                )
            )
            return
        }

        Logger.d("Request Play Games OAuth token")
        // Passing false asks for a code without forcing a new refresh token.
        gamesSignInClient.requestServerSideAccess(webClientId, /* forceRefreshToken= */ false)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    Logger.d("Got google play games token")
                    // The lambda tells exchangeToken which backend call to use. It receives the
                    // code, a flag and a scenario, and passes on the scenario's value.
                    exchangeToken(token) { code, flag, scenario ->
                        PlayGamesApi.exchangeGooglePlayGamesToken(code, flag, scenario.value)
                    }
                } else {
                    callback?.onResult(
                        Result.Failure(
                            LoginError.INVALID_LOGIN_STATUS.withCauseMessage(
                                task.exception?.localizedMessage
                            )
                        )
                    )
                }
            }
    }
}
