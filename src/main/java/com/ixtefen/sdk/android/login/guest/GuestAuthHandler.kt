/*
 * Logs in as a guest at the SDK server. authorize starts a coroutine on the main thread in the
 * activity's scope and calls the guest login on the IO dispatcher. A success is turned into a
 * token for the requested platform type, and a failure passes through unchanged. Whichever comes
 * back goes to the callback.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCoroutineScope
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Guest login (type 4) at the SDK server; the guest cookie keeps the device the same guest. */
internal class GuestAuthHandler(activity: Activity) : LoginAuthHandler(activity),
    CoroutineScope by activity.getCoroutineScope() {

    override fun authorize(loginParams: LoginParams) {
        // Main.immediate runs at once when already on the main thread, so the callback is always
        // answered on the main thread.
        launch(Dispatchers.Main.immediate) {
            // toAuthToken is handed LOGIN_FAILED as the error it should use when the answer does
            // not make a token.
            val result = when (val response = withContext(MSDKDispatchers.IO) { LoginApi.guestLogin() }) {
                is Result.Success -> response.data.toAuthToken(loginParams.platformType, LoginError.LOGIN_FAILED)
                is Result.Failure -> response
            }
            // With no callback set, the result is dropped.
            callback?.onResult(result)
        }
    }
}
