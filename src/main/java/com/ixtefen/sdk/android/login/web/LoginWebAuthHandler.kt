package com.ixtefen.sdk.android.login.web

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCoroutineScope
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.api.WebLoginApi
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

/**
 * A login on a web page: opens the page activity (a LoginWebAuthActivity) on the config made for the
 * login params; the redirect URL it hands back has the code that the server exchanges for a token.
 * Closing the page without a redirect is USER_CANCELLED.
 */
abstract class LoginWebAuthHandler(
    private val activity: Activity,
    private val pageActivity: KClass<out Activity>,
    activityResultCaller: ActivityResultCaller,
) : LoginAuthHandler(activity), CoroutineScope by activity.getCoroutineScope() {

    private val launcher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val redirect = result.data?.takeIf { result.resultCode == Activity.RESULT_OK && it.data != null }
        if (redirect == null) {
            callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
        } else launch(Dispatchers.Main.immediate) {
            val platformType = redirect.getIntExtra(LoginWebAuthActivity.EXTRA_PLATFORM_TYPE, 0)
            callback?.onResult(handleRedirectUri(redirect.dataString!!, platformType))
        }
    }

    protected abstract fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig

    override fun authorize(loginParams: LoginParams) {
        val intent = LoginWebAuthActivity.intent(activity, pageActivity.java, loginParams, createWebAuthConfig(loginParams))
        (launcher.launchSafely(intent) as? Result.Failure)?.let { callback?.onResult(it) }
    }

    companion object {
        /** Exchanges the code of a web login's redirect URL at the server for a token of platformType. */
        suspend fun handleRedirectUri(url: String, platformType: Int): Result<AuthToken> {
            val code = Uri.parse(url).getQueryParameter("code")
                ?: return Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage("no code in $url"))
            return when (val response = withContext(MSDKDispatchers.IO) { WebLoginApi.exchangeCode(code) }) {
                is Result.Success -> response.data.toAuthToken(platformType, LoginError.LOGIN_FAILED)
                is Result.Failure -> response
            }
        }
    }
}
