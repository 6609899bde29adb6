/*
 * Shows the registration form as a web dialog and turns its outcomes into RegistrationFormCallback
 * results. The dialog registers its provider with JsInterfaceRegistry while setting up the
 * WebView, and dismiss removes it again. show loads the game's webUrl with the token, region, app
 * id and locale as query parameters. Page or front-end load errors raise one shared retry overlay.
 * Links the page opens go to the external browser. Cancelling, which is only possible when the
 * game requirement is skippable, reports success using the stored user flags.
 */
package com.ixtefen.sdk.android.registration.form.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry.JsInterfaceProvider
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.api.GameRequirementResponse
import com.ixtefen.sdk.android.registration.form.api.UserRequirementResponse
import com.ixtefen.sdk.android.registration.form.jsInterface.RegistrationFormJsInterface
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.WebViewRetryUI
import java.util.Locale

internal class RegistrationFormWebDialog(
    private val activity: Activity,
    private val region: String,
    private val locale: Locale,
    private val gameRequirement: GameRequirementResponse,
    private val userRequirement: UserRequirementResponse,
    private val callback: RegistrationFormCallback
) : BaseWebDialog(activity), WebViewLoadCallback {

    /**
     * The lambda receives the dialog's web view as it and supplies exactly one interface bound to
     * this dialog's requirements and callback.
     */
    private val provider = JsInterfaceProvider {
        listOf(
            RegistrationFormJsInterface(
                it,
                gameRequirement,
                userRequirement,
                callback
            )
        )
    }

    /**
     * The overlay is created on the first error and reused afterwards.
     */
    private var webViewOverlay: WebViewRetryUI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the form is not skippable, neither back nor an outside touch can close it, so it
        // ends only through the page's onExit.
        setCanceledOnTouchOutside(gameRequirement.isSkippable)
        setCancelable(gameRequirement.isSkippable)
        setOnCancelListener { onCancel() }
    }

    override fun setupWebView() {
        // The provider is registered before the base class sets up the web view, and dismiss
        // unregisters it, so registration lasts as long as the dialog.
        JsInterfaceRegistry.registerProvider(provider)
        super.setupWebView()
    }

    /**
     * Returning true stops the web view from navigating, so every link the page follows opens
     * outside the dialog. The initial loadUrl does not pass through here.
     */
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        activity.openExternalBrowser(url)
        return true
    }

    override fun show() {
        super.show()
        // Without an active token, access_token is sent as an empty string rather than omitted.
        val arg = mapOf(
            "access_token" to getActiveToken()?.accessToken.orEmpty(),
            "region" to region,
            "app_id" to MetaDataProvider.appId,
            "locale" to LocaleUtils.convertToString(locale)
        )
        // The callbacks are attached only after super.show().
        webView.setLoadCallback(this)
        webView.setOnFrontEndLoadErrorCallback {
            showRetryUI()
        }
        // For example, webUrl + "?access_token=…&region=…&app_id=…&locale=…".
        val url = gameRequirement.webUrl + "?" + arg.toUrlParams()
        webView.loadUrl(url)
    }

    override fun onReceiveError(
        webView: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) = showRetryUI()

    private fun showRetryUI() {
        // Posting keeps overlay handling on the view's thread. The isShowing check means several
        // errors in a row still show a single overlay.
        webView.post {
            if (webViewOverlay?.isShowing == true) {
                return@post
            }
            if (webViewOverlay == null) {
                webViewOverlay = WebViewRetryUI(activity, webView)
            }
            webViewOverlay!!.show()
        }
    }

    /**
     * The page never reported its own flags on cancel, so the result repeats hasSkipped and
     * hasIdentified from the user requirement the dialog started with.
     */
    private fun onCancel() {
        val result = RegistrationFormResult(
            gameRequirement,
            userRequirement.hasSkipped,
            userRequirement.hasIdentified,
            true
        )
        callback.onResult(Result.Success(result))
    }

    override fun dismiss() {
        // The provider is removed only after the base dismissal has run.
        super.dismiss()
        JsInterfaceRegistry.unregisterProvider(provider)
    }
}
