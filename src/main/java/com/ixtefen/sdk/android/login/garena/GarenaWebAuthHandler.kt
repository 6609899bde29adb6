/*
 * Builds the web login configuration that the inherited LoginWebAuthHandler flow uses when it
 * opens LoginWebAuthActivity. createWebAuthConfig chooses between two page setups by the platform
 * type in the login parameters. Both setups share the same redirect URL and send the current
 * locale, but they differ in target URL, parameter names and display flags.
 */
package com.ixtefen.sdk.android.login.garena

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.garena.model.EmailLoginParams
import com.ixtefen.sdk.android.login.garena.model.EmailLoginWebTitle
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.LoginWebAuthHandler
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * The activity, the result caller and the fixed LoginWebAuthActivity class all go to the base
 * handler, so this class only decides what page to load.
 */
internal class GarenaWebAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : LoginWebAuthHandler(activity, LoginWebAuthActivity::class, activityResultCaller) {
    override fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        // platform type 13 is the Garena e-mail login
        return if (loginParams.platformType == 13) {
            createEmailWebAuthConfig(loginParams)
        } else {
            createGarenaWebAuthConfig()
        }
    }

    /**
     * The URL is the OAuth host's base URL plus a path that already ends in "?", ready for the
     * params to be appended. "content" falls back to the LOGIN title when the unwrapped params are
     * not EmailLoginParams or carry no webTitle. Only this branch sets showLoadingUI and
     * isEmailLogin to true.
     */
    private fun createEmailWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        return WebAuthConfig(
            url = ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl() + "/universal/email/login?",
            redirectUrl = LoginConstants.REDIRECT_URL,
            params = mutableMapOf(
                "app_id" to MetaDataProvider.appId,
                "locale" to LocaleUtils.convertToString(LocaleUtils.locale),
                "source" to MetaDataProvider.channelSource.toString(),
                "content" to ((loginParams.unwrap() as? EmailLoginParams)?.webTitle?.value
                    ?: EmailLoginWebTitle.LOGIN.value)
            ),
            showLoadingUI = true,
            isEmailLogin = true
        )
    }

    /**
     * Unlike the e-mail page, the app id goes under "client_id", and no source or content is sent.
     * The display flags are left to the WebAuthConfig defaults.
     */
    private fun createGarenaWebAuthConfig(): WebAuthConfig {
        return WebAuthConfig(
            url = LoginConstants.WEB_AUTH_URL,
            redirectUrl = LoginConstants.REDIRECT_URL,
            params = mutableMapOf(
                "client_id" to MetaDataProvider.appId,
                "locale" to LocaleUtils.convertToString(LocaleUtils.locale)
            )
        )
    }
}
