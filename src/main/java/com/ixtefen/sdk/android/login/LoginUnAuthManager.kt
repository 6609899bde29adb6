/*
 * Signs the user out of one platform, or out of all handlers the factory returns, after clearing
 * all cookies. A loading dialog is shown on the main thread while this runs. It returns true only
 * if every handler reports success and none throws.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoginUnAuthManager(
    private val activity: Activity
) {

    suspend fun unAuthorize(platformType: Int? = null): Boolean {
        CookieManagerCompat.removeAllCookies()

        // A given type with no handler yields an empty list, and all() on an empty list is true.
        val unAuthHandlers = platformType?.let {
            listOf(platformType).mapNotNull {
                LoginHandlersFactory.getUnAuthHandler(activity, it)
            }
        } ?: LoginHandlersFactory.getUnAuthHandlers(activity)
        return withContext(Dispatchers.Main.immediate) {
            val loadingDialog = createLoadingDialog(activity).apply {
                showSafely()
            }
            try {
                // map is eager, so every handler runs even after one returns false. A thrown
                // exception stops the rest and yields false.
                unAuthHandlers.map {
                    it.unAuthorize()
                }.all {
                    it
                }
            } catch (e: Exception) {
                Logger.e(e)
                false
            } finally {
                // The dialog is dismissed on success, on a false result and on an exception alike.
                loadingDialog.dismiss()
            }
        }.also {
            Logger.i("unAuthorize result: $it")
        }
    }

    private fun createLoadingDialog(
        activity: Activity
    ): LoadingDialog {
        return LoadingDialog(activity)
    }
}
