/*
 * Extends WebViewCore so that every constructor registers the JavaScript objects from each
 * JsInterfaceRegistry provider and, when it can, wires a VideoPlayController into the chrome
 * client. The setters store listeners and return the view for chaining, while closeWindow and
 * onFrontEndLoadError forward to those listeners. setUrlCallback wraps a load callback so that
 * only shouldOverrideUrlLoading goes to the URL callback.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build.VERSION_CODES
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.RequiresApi
import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.log.Logger

/**
 * Internal WebView component customized for Garena use.
 * */
internal class InternalWebView : WebViewCore {
    fun interface OnFrontEndLoadErrorCallback {
        fun onFrontEndLoadError()
    }

    constructor(context: Context) : super(context) {
        addJavascriptInterfaces()
        addVideoPlayController()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addJavascriptInterfaces()
        addVideoPlayController()

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        addJavascriptInterfaces()
        addVideoPlayController()
    }

    @RequiresApi(VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        addJavascriptInterfaces()
        addVideoPlayController()
    }

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean
    ) : super(context, attrs, defStyleAttr, privateBrowsing) {
        addJavascriptInterfaces()
        addVideoPlayController()
    }


    /**
     * Each provider may give several objects for this view, and each object is exposed to page
     * scripts under its own name.
     */
    private fun addJavascriptInterfaces() {
        JsInterfaceRegistry.providers()
            .asSequence()
            .flatMap { it.provide(this) }
            .forEach { addJavascriptInterface(it, it.name) }
    }

    private var onWindowCloseListener: OnWindowCloseListener? = null
    private var onFrontEndLoadErrorCallback: OnFrontEndLoadErrorCallback? = null

    private var videoPlayController: VideoPlayController? = null

    /**
     * This needs an InternalWebChromeClient already set by the superclass constructor and an
     * Activity context. Without either, no controller exists, and setWebViewContainer and
     * setOnPlayVideoListener do nothing.
     */
    private fun addVideoPlayController() {
        val chromeClient = webChromeClient as? InternalWebChromeClient ?: return
        val activity = context as? Activity ?: return
        videoPlayController = VideoPlayController(activity, this)
        videoPlayController?.let(chromeClient::setOnCustomViewListener)
    }

    interface OnWindowCloseListener {
        fun onClose()
    }

    fun setOnWindowCloseListener(listener: OnWindowCloseListener): InternalWebView {
        onWindowCloseListener = listener
        return this
    }

    fun setOnFrontEndLoadErrorCallback(callback: OnFrontEndLoadErrorCallback): InternalWebView {
        onFrontEndLoadErrorCallback = callback
        return this
    }

    fun closeWindow() {
        onWindowCloseListener?.onClose()
    }

    override fun getLoadCallback(): WebViewLoadCallback {
        // Never returns null: when no callback has been set, an empty one built on the interface's
        // default methods is used, and setUrlCallback may then wrap it.
        return super.getLoadCallback() ?: object : WebViewLoadCallback {}
    }

    fun jsCallback(callbackFunctionName: String, messageId: String): JsCallback {
        return JsCallback(webView = this, callback = callbackFunctionName, messageId = messageId)
    }

    fun setUrlCallback(callback: WebViewUrlCallback): InternalWebView {
        // A URL callback that is also a load callback takes over all load events. Otherwise the
        // current load callback keeps them, and only URL overrides go to the new callback. Calling
        // this again wraps the previous proxy.
        val loadCallback = if (callback is WebViewLoadCallback) callback else getLoadCallback()
        setLoadCallback(UrlCallbackProxy(loadCallback, callback))
        return this
    }

    /**
     * Set the video container view.
     * */
    fun setWebViewContainer(container: ViewGroup?): InternalWebView {
        videoPlayController?.setWebViewContainer(container)
        return this
    }

    fun setOnPlayVideoListener(listener: OnPlayVideoListener): InternalWebView {
        videoPlayController?.setOnPlayVideoListener(listener)
        return this
    }

    fun pauseVideo() {
        evaluateJavascript("document.querySelector('video').pause();", null)
    }

    fun onFrontEndLoadError() {
        // When no callback has been set, the error is only logged.
        onFrontEndLoadErrorCallback?.onFrontEndLoadError() ?: run {
            Logger.i("onLoadErrorCallback is null")
        }
    }

    /**
     * Delegates every load event to callback except the two-argument shouldOverrideUrlLoading,
     * whose result comes from urlCallback.
     */
    private class UrlCallbackProxy(
        callback: WebViewLoadCallback,
        private val urlCallback: WebViewUrlCallback
    ) : WebViewLoadCallback by callback {
        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            return urlCallback.shouldOverrideUrlLoading(webView, url)
        }
    }
}
