package com.ixtefen.sdk.android.webview

import android.view.View
import android.webkit.WebChromeClient

/** The chrome client of every WebViewCore: hands a page's full-screen view to its listener. */
internal class InternalWebChromeClient : WebChromeClient() {
    interface OnCustomViewListener {
        fun onShowCustomView(view: View, callback: CustomViewCallback)
        fun onHideCustomView()
    }

    private var onCustomViewListener: OnCustomViewListener? = null

    fun setOnCustomViewListener(listener: OnCustomViewListener?) {
        onCustomViewListener = listener
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Without a listener the page is told at once that the view is gone.
        onCustomViewListener?.onShowCustomView(view, callback) ?: callback.onCustomViewHidden()
    }

    override fun onHideCustomView() {
        onCustomViewListener?.onHideCustomView()
    }
}
