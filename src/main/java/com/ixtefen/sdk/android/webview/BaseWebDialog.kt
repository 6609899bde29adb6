package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.log.Logger

/**
 * A full-screen dialog that holds one InternalWebView with JavaScript on. The page's closeWindow
 * dismisses it; its full-screen videos show in the dialog.
 */
internal open class BaseWebDialog(private val activity: Activity) : Dialog(activity) {
    protected lateinit var webView: InternalWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msdk_web_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupWebView()
    }

    /** Builds the web view into the dialog's container. */
    protected open fun setupWebView() {
        val container = findViewById<FrameLayout>(R.id.msdk_web_container)
        webView = InternalWebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.setWebViewContainer(container)
        webView.setOnWindowCloseListener(object : InternalWebView.OnWindowCloseListener {
            override fun onClose() = dismiss()
        })
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Shows the dialog unless its activity is going away; this dialog when shown, else null. */
    fun showSafely(): BaseWebDialog? {
        if (activity.isFinishing || activity.isDestroyed) return null
        return try {
            show()
            this
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }
}
