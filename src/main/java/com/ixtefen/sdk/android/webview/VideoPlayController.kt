/*
 * Acts as the chrome client's custom-view listener. A show puts the page's view in place of the
 * hidden web view and keeps the page's callback. A hide undoes that swap and tells the page. At
 * most one custom view is held at a time.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient.CustomViewCallback

/**
 * Shows a page's full-screen (video) view in the container in place of the web view, and tells the
 * listener. Without a container the activity's content holds it.
 */
internal class VideoPlayController(
    private val activity: Activity,
    private val webView: InternalWebView,
) : InternalWebChromeClient.OnCustomViewListener {
    private var container: ViewGroup? = null
    private var listener: OnPlayVideoListener? = null
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    fun setWebViewContainer(container: ViewGroup?) {
        this.container = container
    }

    fun setOnPlayVideoListener(listener: OnPlayVideoListener) {
        this.listener = listener
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second show first takes down the current view, so the page hears that the old view is
        // hidden.
        if (customView != null) onHideCustomView()
        // A null container falls back to the activity's content frame.
        val parent = container ?: activity.findViewById(android.R.id.content)
        parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView.visibility = View.GONE
        customView = view
        customViewCallback = callback
        listener?.onPlayVideo(true)
    }

    override fun onHideCustomView() {
        // A hide with no shown view returns here, so the callback and the listener are not told
        // twice.
        val view = customView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        webView.visibility = View.VISIBLE
        customView = null
        customViewCallback?.onCustomViewHidden()
        // The callback is cleared so a later show starts clean.
        customViewCallback = null
        listener?.onPlayVideo(false)
    }
}
