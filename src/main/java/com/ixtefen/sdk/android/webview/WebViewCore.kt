package com.ixtefen.sdk.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The SDK's base web view: its client hands navigations and main-page load errors to the load
 * callback, and its chrome client is an InternalWebChromeClient.
 */
open class WebViewCore : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        super(context, attrs, defStyleAttr, defStyleRes)

    @Suppress("DEPRECATION")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) :
        super(context, attrs, defStyleAttr, privateBrowsing)

    private var loadCallback: WebViewLoadCallback? = null

    init {
        // The forms of API 21; the newer forms call them by default (errors: the main page's only).
        webViewClient = @Suppress("OVERRIDE_DEPRECATION") object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                getLoadCallback()?.shouldOverrideUrlLoading(view, url) ?: false

            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                getLoadCallback()?.onReceiveError(view, errorCode, description.orEmpty(), failingUrl.orEmpty())
            }
        }
        webChromeClient = InternalWebChromeClient()
    }

    open fun getLoadCallback(): WebViewLoadCallback? = loadCallback

    fun setLoadCallback(callback: WebViewLoadCallback?) {
        loadCallback = callback
    }
}
