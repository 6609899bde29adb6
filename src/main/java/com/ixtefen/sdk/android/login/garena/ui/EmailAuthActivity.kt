/*
 * Builds the in-app web page for email login by overriding the config hook that
 * LoginWebAuthActivity calls. The page address is the OAuth host plus the email login path. Query
 * values come from app metadata, the server locale string and the channel source. The optional
 * page title travels in the content parameter.
 */
package com.ixtefen.sdk.android.login.garena.ui

import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.garena.model.EmailLoginParams
import com.ixtefen.sdk.android.login.garena.model.EmailLoginWebTitle
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class EmailAuthActivity : LoginWebAuthActivity() {

    override fun createWebPageConfig(loginParams: LoginParams): WebPageConfig {
        // default title is login
        val title: String? = retrieveTitle(loginParams)
        return WebPageConfig(
            appId = 13,
            baseUrl = "${ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl()}/universal/email/login?",
            finalPageUrl = "",
            getParams = mutableMapOf(
                "app_id" to MetaDataProvider.appId,
                "redirect_uri" to LoginConstants.REDIRECT_URL,
                "locale" to LocaleUtils.getLocaleStringForServer(),
                "source" to MetaDataProvider.channelSource.toString(),
                "content" to (title ?: EmailLoginWebTitle.LOGIN.value),
            ),
            openExternalBrowserInterceptor = true,
            disableGooglePlaySocialLogin = true
        )
    }

    /**
     * The safe cast gives null for params that are not EmailLoginParams after unwrapping, or that
     * carry no webTitle. The caller then falls back to the login title.
     */
    private fun retrieveTitle(loginParams: LoginParams): String? {
        return (loginParams.unwrap() as? EmailLoginParams)?.webTitle?.value
    }
}
