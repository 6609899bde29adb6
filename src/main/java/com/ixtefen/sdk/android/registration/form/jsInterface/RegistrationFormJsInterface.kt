/*
 * Connects the registration web page to native code. The page calls getRequirement to receive the
 * game and user requirements as one RegistrationRequirement, sent back through a JsCallback keyed
 * by its message id and callback function name. When the page finishes, it calls onExit. onExit
 * closes the window on the view's thread and reports to the RegistrationFormCallback either a
 * JAVASCRIPT_ERROR failure or a RegistrationFormResult.
 */
package com.ixtefen.sdk.android.registration.form.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.api.BaseGameRequirement
import com.ixtefen.sdk.android.registration.form.api.UserRequirementResponse
import com.ixtefen.sdk.android.registration.form.jsInterface.model.RegistrationRequirement
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult
import com.ixtefen.sdk.android.webview.InternalWebView

internal class RegistrationFormJsInterface(
    private val webView: InternalWebView,
    private val gameRequirement: BaseGameRequirement,
    private val userRequirement: UserRequirementResponse,
    private val callback: RegistrationFormCallback
) : JsInterface {

    override val name = "msdkRegistrationForm"

    @JavascriptInterface
    fun getRequirement(messageId: String, callbackFunctionName: String): Unit = with(webView) {
        // The object is rebuilt on every call from the same two constructor values, so repeated
        // requests return identical data.
        val requirement = RegistrationRequirement(gameRequirement, userRequirement)
        JsCallback(webView, callbackFunctionName, messageId).onResult(requirement)
    }

    @JavascriptInterface
    fun onExit(hasSkipped: Boolean, hasIdentified: Boolean, errorMessage: String): Unit = with(webView) {
        // WebView runs JavascriptInterface methods on a background thread, so closing the window
        // and invoking the callback are posted to the view's thread.
        post {
            closeWindow()
            // An empty errorMessage means success, and any non-empty text becomes the failure's
            // cause message.
            if (errorMessage.isNotEmpty()) {
                val error = CommonError.JAVASCRIPT_ERROR.withCauseMessage(errorMessage)
                callback.onResult(Result.Failure(error))
            } else {
                // Only the skip and identify flags come from the page; the last argument is always
                // true on this path.
                val result = RegistrationFormResult(
                    gameRequirement,
                    hasSkipped,
                    hasIdentified,
                    true
                )
                callback.onResult(Result.Success(result))
            }
        }
    }
}
