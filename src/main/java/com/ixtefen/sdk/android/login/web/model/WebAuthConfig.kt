package com.ixtefen.sdk.android.login.web.model

import android.net.Uri
import com.ixtefen.sdk.android.login.model.LoginParams
import java.io.Serializable

/**
 * A web login page: its URL and query parameters, and the redirect URL that ends it. The other
 * values are the page's options as its makers give them (the e-mail page sets them).
 */
data class WebAuthConfig(
    val url: String,
    val redirectUrl: String,
    val params: MutableMap<String, String>,
    val showLoadingUI: Boolean = false,
    val isEmailLogin: Boolean = false,
    val appId: Int = 0,
    val finalPageUrl: String = "",
    val openExternalBrowserInterceptor: Boolean = false,
    val disableGooglePlaySocialLogin: Boolean = false,
) : Serializable {
    /** The custom tabs' shape (Google's web login). */
    constructor(baseAuthUrl: String, redirectUri: String, queryParams: MutableMap<String, String>) :
        this(url = baseAuthUrl, redirectUrl = redirectUri, params = queryParams)

    /** The page subclasses' shape (WebPageConfig): the redirect URL is among the query parameters. */
    constructor(
        appId: Int,
        baseUrl: String,
        finalPageUrl: String,
        getParams: MutableMap<String, String>,
        openExternalBrowserInterceptor: Boolean = false,
        disableGooglePlaySocialLogin: Boolean = false,
    ) : this(
        baseUrl, getParams[REDIRECT_URI].orEmpty(), getParams, appId = appId, finalPageUrl = finalPageUrl,
        openExternalBrowserInterceptor = openExternalBrowserInterceptor,
        disableGooglePlaySocialLogin = disableGooglePlaySocialLogin,
    )

    /** The page's URL: url with params and redirect_uri as its query. */
    fun toAuthUrl(loginParams: LoginParams): String = Uri.parse(url).buildUpon().apply {
        (params + (REDIRECT_URI to redirectUrl)).forEach { (key, value) -> appendQueryParameter(key, value) }
    }.build().toString()

    companion object {
        const val REDIRECT_URI = "redirect_uri"
    }
}
