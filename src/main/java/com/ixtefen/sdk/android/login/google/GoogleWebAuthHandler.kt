/*
 * Signs the user in with Google through a browser Custom Tab and reports the outcome to the
 * inherited callback. authorize first checks that Custom Tabs work on the device and that some
 * activity handles the redirect URL, then opens an auth URL built from the web config and the
 * login params. When the redirect deep link arrives, LoginWebAuthHandler turns it into a Result
 * inside a coroutine of the activity's scope, while cancel and error events map to failures.
 * Signing out holds no state and always succeeds.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.LoginWebAuthHandler
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.ixtefen.sdk.android.webview.CustomTabsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Coroutine builders such as launch run in the scope returned by activity.getLifecycleScope().
 */
internal class GoogleWebAuthHandler(private val activity: Activity) : LoginAuthHandler(activity),
    CoroutineScope by activity.getLifecycleScope(), LoginUnAuthHandler {

    private val customTabsManager: CustomTabsManager = CustomTabsManager(activity)

    /**
     * A new config is built on every call; the query params carry the app id from MetaDataProvider
     * and a fixed platform value.
     */
    private fun createWebAuthConfig(): WebAuthConfig = WebAuthConfig(
        baseAuthUrl = LoginConstants.WEB_AUTH_URL,
        redirectUri = LoginConstants.REDIRECT_URL,
        queryParams = mutableMapOf(
            "client_id" to MetaDataProvider.appId,
            "platform" to "8"
        )
    )

    override fun authorize(loginParams: LoginParams) {
        // Both checks run before anything opens, so an unusable setup gets a Failure without
        // showing a tab; if callback is null the failure is dropped.
        if (!CustomTabsManager.isSupport(activity)) {
            callback?.onResult(
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Custom tabs is not supported.")
                )
            )
            return
        }

        // Without a handler for the redirect URL, the browser could not hand the deep link back,
        // and the flow would never finish.
        if (!hasRedirectUriIntentFilter()) {
            callback?.onResult(
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "Missing configuration in AndroidManifest"
                    )
                )
            )
            return
        }

        customTabsManager.open(
            createWebAuthConfig().toAuthUrl(loginParams),
            listener = object : CustomTabsManager.Listener {
                override fun onDeepLinkTrigger(deepLink: String) {
                    // Main.immediate puts the result on the main thread, and runs it right away
                    // when the caller is already there.
                    launch(Dispatchers.Main.immediate) {
                        LoginWebAuthHandler.handleRedirectUri(deepLink, loginParams.platformType).let {
                            callback?.onResult(it)
                        }
                    }
                }

                override fun onCanceled() {
                    // A dismissed tab becomes USER_CANCELLED with no cause message.
                    callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
                }

                override fun onError(error: MSDKError) {
                    callback?.onResult(Result.Failure(error.withCauseMessage(null)))
                }
            }
        )
    }

    private fun hasRedirectUriIntentFilter(): Boolean {
        // DEFAULT plus BROWSABLE matches how a browser dispatches a link, so this asks whether the
        // app can receive the redirect.
        val checkRegisterIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(LoginConstants.REDIRECT_URL)
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
        }

        return PackageManagerUtils.hasActivity(checkRegisterIntent)
    }

    /**
     * No session is held here, so there is nothing to revoke and the result is always true.
     */
    override suspend fun unAuthorize(): Boolean {
        return true
    }

}
