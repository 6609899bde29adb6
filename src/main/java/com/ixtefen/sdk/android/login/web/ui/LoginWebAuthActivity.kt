package com.ixtefen.sdk.android.login.web.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import com.ixtefen.sdk.android.login.garena.model.EmailLoginParams
import com.ixtefen.sdk.android.login.garena.model.EmailLoginWebTitle
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig

/**
 * The web login page: a web view on the config's URL with its parameters. When the page goes to
 * the redirect URL it ends, handing that URL back (RESULT_OK, as the result's data). Subclasses
 * make their own config in createWebPageConfig; by default it is the one the intent carries.
 */
open class LoginWebAuthActivity : ComponentActivity() {
    protected lateinit var binding: LoginWebAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginWebAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val platformType = intent.getIntExtra(EXTRA_PLATFORM_TYPE, 0)
        val title = intent.getSerializableExtra(EXTRA_WEB_TITLE) as EmailLoginWebTitle?
        val loginParams = title?.let(::EmailLoginParams) ?: LoginParams(platformType)
        val config = createWebPageConfig(loginParams)
        binding.webview.settings.javaScriptEnabled = true
        binding.webview.webViewClient = object : WebViewClient() {
            @Suppress("OVERRIDE_DEPRECATION") // the newer form hands its URL on to this one
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith(config.redirectUrl)) return false
                setResult(RESULT_OK, Intent(null, Uri.parse(url)).putExtra(EXTRA_PLATFORM_TYPE, platformType))
                finish()
                return true
            }
        }
        binding.webview.loadUrl(config.toAuthUrl(loginParams))
    }

    protected open fun createWebPageConfig(loginParams: LoginParams): WebAuthConfig =
        intent.getSerializableExtra(EXTRA_CONFIG) as WebAuthConfig

    companion object {
        const val EXTRA_PLATFORM_TYPE = "platform_type"
        private const val EXTRA_WEB_TITLE = "web_title"
        private const val EXTRA_CONFIG = "web_auth_config"

        /** Opens page for the login params (the e-mail page's title goes along); config, if given, is the page's. */
        fun intent(context: Context, page: Class<out Activity>, loginParams: LoginParams, config: WebAuthConfig? = null): Intent =
            Intent(context, page).putExtra(EXTRA_PLATFORM_TYPE, loginParams.platformType)
                .putExtra(EXTRA_WEB_TITLE, (loginParams.unwrap() as? EmailLoginParams)?.webTitle)
                .putExtra(EXTRA_CONFIG, config)
    }
}
