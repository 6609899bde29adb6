package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCoroutineScope
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A login through another platform: its token is exchanged at the SDK server for the SDK's own.
 */
abstract class ThirdPartyAuthHandler(activity: Activity) : LoginAuthHandler(activity), LoginUnAuthHandler,
    CoroutineScope by activity.getCoroutineScope() {

    abstract val platformType: Int

    /**
     * Runs exchanger on the platform's token in the activity scope (a login creates the grant),
     * turns its answer into a token and answers the callback.
     */
    fun exchangeToken(
        token: String?,
        exchanger: suspend (String, Boolean, LoginScenario) -> Result<AuthTokenResponse>,
    ) {
        launch(Dispatchers.Main.immediate) {
            val result = if (token.isNullOrEmpty()) {
                Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("no platform token"))
            } else {
                when (val response = withContext(MSDKDispatchers.IO) { exchanger(token, true, LoginScenario.LOGIN) }) {
                    is Result.Success -> toAuthToken(response.data)
                    is Result.Failure -> response
                }
            }
            callback?.onResult(result)
        }
    }

    protected open fun toAuthToken(response: AuthTokenResponse): Result<AuthToken> =
        response.toAuthToken(platformType, LoginError.LOGIN_FAILED)
}
