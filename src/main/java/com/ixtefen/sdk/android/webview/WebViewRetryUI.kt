package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.ixtefen.sdk.android.R

/** An overlay over a web view whose page failed to load; its retry button hides it and reloads. */
internal class WebViewRetryUI(activity: Activity, private val webView: InternalWebView) {
    private val view: View = activity.layoutInflater.inflate(R.layout.msdk_web_retry, null).apply {
        findViewById<View>(R.id.msdk_web_retry).setOnClickListener {
            hide()
            webView.reload()
        }
    }

    val isShowing: Boolean get() = view.parent != null

    fun show() {
        if (isShowing) return
        (webView.parent as? ViewGroup)?.addView(
            view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    fun hide() {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
