/*
 * Web view for the OAuth page. Every loadUrl call turns JavaScript on in its settings before
 * loading, so the page has it even on the first load.
 */
package com.twitter.sdk.android.core.identity

import android.content.Context
import android.util.AttributeSet
import com.ixtefen.sdk.android.webview.WebViewCore

class CustomTwitterWebView : WebViewCore {

    /**
     * Both shorter constructors chain down to the three-argument one, with null attributes and
     * style 0 as defaults.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    override fun loadUrl(url: String)  {
        with(this.settings) {
            javaScriptEnabled = true
        }
        super.loadUrl(url)
    }
}
