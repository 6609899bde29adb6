package com.ixtefen.sdk.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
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
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                getLoadCallback()?.shouldOverrideUrlLoading(view, request.url.toString()) ?: false

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                getLoadCallback()?.onReceiveError(
                    view, error.errorCode, error.description?.toString().orEmpty(), request.url.toString()
                )
            }
        }
        webChromeClient = InternalWebChromeClient()
    }

    open fun getLoadCallback(): WebViewLoadCallback? = loadCallback

    fun setLoadCallback(callback: WebViewLoadCallback?) {
        loadCallback = callback
    }
}
