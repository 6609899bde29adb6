/*
 * Tests InternalWebView through its Robolectric shadow: JavaScript interfaces taken from
 * JsInterfaceRegistry when the view is built, which callback answers URL overriding and load
 * errors, the script jsCallback evaluates, and full-screen video handling in the chrome client.
 * Each test builds its own view on one set-up Activity.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InternalWebViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A minimal JsInterface; its name is the key it is added under.
     */
    private class Bridge(override val name: String) : JsInterface

    @Test
    fun registeredProvidersObjectsAreAddedUnderTheirNames() {
        val provider = JsInterfaceRegistry.JsInterfaceProvider { listOf(Bridge("a"), Bridge("b")) }
        JsInterfaceRegistry.registerProvider(provider)
        val webView = shadowOf(InternalWebView(activity))
        // Unregistering after construction does not affect this view, since the interfaces were
        // added when it was built.
        JsInterfaceRegistry.unregisterProvider(provider)
        assertEquals(listOf("a", "b"), listOf("a", "b").map { (webView.getJavascriptInterface(it) as Bridge).name })
        // A view built after unregistering gets nothing under "a".
        assertNull(shadowOf(InternalWebView(activity)).getJavascriptInterface("a"))
    }

    @Test
    fun setUrlCallbackRoutesOnlyUrlOverridingToTheNewCallback() {
        val webView = InternalWebView(activity)
        val errors = mutableListOf<String>()
        webView.setLoadCallback(object : WebViewLoadCallback {
            override fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
                errors += failingUrl
            }
        })
        // Set after the load callback; URL overriding uses this lambda while error reports still
        // reach the load callback.
        webView.setUrlCallback { _, url -> url.startsWith("app:") }
        val callback = webView.getLoadCallback()
        assertEquals(listOf(true, false), listOf("app:x", "http://x").map { callback.shouldOverrideUrlLoading(webView, it) })
        callback.onReceiveError(webView, -2, "offline", "http://x")
        assertEquals(listOf("http://x"), errors)
    }

    @Test
    fun jsCallbackAnswersThePagesFunctionWithTheMessageId() {
        // The view is set as content so it is attached to the window.
        val webView = InternalWebView(activity).also(activity::setContentView)
        webView.jsCallback("window.onAnswer", "m\"1").onResult(mapOf("ok" to true))
        // The script is evaluated on the main looper, so idle it before reading the last script.
        shadowOf(Looper.getMainLooper()).idle()
        // The message id is written as a JSON string, so m"1 becomes "m\"1", and the result map as
        // JSON {"ok":true}.
        assertEquals("window.onAnswer(\"m\\\"1\", {\"ok\":true})", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun theVideoControllerShowsAFullScreenViewInTheContainerAndTellsTheListener() {
        val webView = InternalWebView(activity)
        val container = FrameLayout(activity)
        val events = mutableListOf<Any>()
        // The listener gets true when the full-screen view is shown and false when it is hidden.
        webView.setWebViewContainer(container).setOnPlayVideoListener { events += it }
        val chrome = shadowOf(webView).webChromeClient
        val video = View(activity)
        // Showing the custom view puts it in the container and hides the web view.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { events += "hidden" })
        assertSame(container, video.parent)
        assertEquals(View.GONE, webView.visibility)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, webView.visibility)
        // Hiding calls the page's CustomViewCallback first, then tells the listener false.
        assertEquals(listOf(true, "hidden", false), events)
    }
}
