package com.ixtefen.sdk.android.jsInterface

import android.webkit.WebView
import com.google.gson.Gson

/**
 * Answers a page's call: runs the page's function [callback] with the message id and the data as
 * JSON, `callback("messageId", {...})`, on the web view's thread.
 */
class JsCallback(private val webView: WebView, private val callback: String, private val messageId: String) {
    fun onResult(data: Any?) {
        val script = "$callback(${gson.toJson(messageId)}, ${gson.toJson(data)})"
        webView.post { webView.evaluateJavascript(script, null) }
    }

    private companion object {
        val gson = Gson()
    }
}
