/*
 * Builds the in-app web page for the Garena OAuth flow and sends web downloads out of the app. The
 * start page and the final page both sit on the OAuth host. The query asks for an authorization
 * code for the app's client id.
 */
package com.ixtefen.sdk.android.login.garena.ui

import android.content.Intent
import android.os.Bundle

import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class GarenaAuthActivity : LoginWebAuthActivity() {

  /**
   * This is resolved once, when the activity is constructed, so both URLs below share the same
   * host.
   */
  private val baseUrl = ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl()

  override fun createWebPageConfig(loginParams: LoginParams): WebPageConfig {
    return WebPageConfig(
        appId = 1,
        baseUrl = "$baseUrl/universal/oauth?",
        finalPageUrl = "$baseUrl/oauth/garena?",
        getParams = mutableMapOf(
            "redirect_uri" to LoginConstants.REDIRECT_URL,
            "response_type" to "code",
            "client_id" to MetaDataProvider.appId,
            "locale" to LocaleUtils.getLocaleStringForServer(),
        ),
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The listener ignores the user agent, content disposition, MIME type and length, and passes
    // on only the URL.
    binding.webview.setDownloadListener { url, _, _, _, _ ->
      // open downloads in an external browser
      openExternalBrowser(url, Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }
}
