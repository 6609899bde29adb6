package com.ixtefen.sdk.android.webview

import android.webkit.WebView

/** What a WebViewCore's page loads report. Every method has a default, so one overrides only what it needs. */
interface WebViewLoadCallback {
    /** True keeps the web view from loading url itself. */
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean = false

    /** The main page failed to load. */
    fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {}
}
