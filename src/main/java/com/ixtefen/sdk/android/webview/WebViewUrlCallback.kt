package com.ixtefen.sdk.android.webview

import android.webkit.WebView

/** Decides the navigations of a web view; true keeps the web view from loading url itself. */
fun interface WebViewUrlCallback {
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
}
