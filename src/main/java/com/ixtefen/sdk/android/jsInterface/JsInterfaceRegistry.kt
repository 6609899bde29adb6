/*
 * Keeps the providers in registration order, at most once each, in a list that can change while
 * web views read it.
 */
package com.ixtefen.sdk.android.jsInterface

import com.ixtefen.sdk.android.webview.InternalWebView
import java.util.concurrent.CopyOnWriteArrayList

/** The providers whose objects each new InternalWebView adds to its page. */
internal object JsInterfaceRegistry {
    fun interface JsInterfaceProvider {
        fun provide(webView: InternalWebView): List<JsInterface>
    }

    private val providers = CopyOnWriteArrayList<JsInterfaceProvider>()

    fun registerProvider(provider: JsInterfaceProvider) {
        // addIfAbsent compares with equals, so registering the same provider twice keeps a single
        // entry.
        providers.addIfAbsent(provider)
    }

    fun unregisterProvider(provider: JsInterfaceProvider) {
        providers.remove(provider)
    }

    /**
     * Returns a copy, so the caller's list does not change with later registrations or removals.
     */
    fun providers(): List<JsInterfaceProvider> = providers.toList()
}
