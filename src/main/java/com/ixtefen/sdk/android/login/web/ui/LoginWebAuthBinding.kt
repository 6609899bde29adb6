package com.ixtefen.sdk.android.login.web.ui

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.ixtefen.sdk.android.R

/** The web login page's views (layout msdk_activity_login_web_auth), as view binding gives them. */
class LoginWebAuthBinding(val root: View) {
    val webview: WebView = root.findViewById(R.id.webview)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            LoginWebAuthBinding(inflater.inflate(R.layout.msdk_activity_login_web_auth, null))
    }
}
