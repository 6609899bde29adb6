/*
 * Clears every cookie in the shared WebView cookie store and writes the now-empty store to disk
 * right away.
 */
package com.ixtefen.sdk.android.utils

import android.webkit.CookieManager

object CookieManagerCompat {
    /** Clears the web views' cookies. */
    fun removeAllCookies() {
        CookieManager.getInstance().apply {
            // The null callback means nothing is told when the removal completes.
            removeAllCookies(null)
            flush()
        }
    }
}
