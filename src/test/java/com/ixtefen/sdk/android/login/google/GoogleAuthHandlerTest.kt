/*
 * Tests GoogleAuthHandler directly, outside the login activity. handler() creates a
 * ComponentActivity and builds the handler before start, then wraps the activity's
 * ActivityResultCaller so the launcher the handler registers is caught in `launcher`. signIn
 * launches that launcher, has Robolectric deliver a chosen result to it and returns the failure
 * the callback reported. The `results` list holds every callback answer in order.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GoogleAuthHandlerTest {
    @get:Rule val sdk = TestSdk()
    private val results = mutableListOf<Result<AuthToken>>()
    private lateinit var page: ActivityController<ComponentActivity>
    private lateinit var launcher: ActivityResultLauncher<Intent>

    /** Built before its activity starts, as in the login activity. */
    private fun handler(): GoogleAuthHandler {
        // The activity is created but not started, because registerForActivityResult must run
        // before start. The handler is built in between, and page.start() follows.
        page = Robolectric.buildActivity(ComponentActivity::class.java).create()
        // Every ActivityResultCaller call goes to the activity, except registerForActivityResult,
        // which also keeps the launcher. The cast assumes the handler registers a launcher that
        // takes an Intent.
        return GoogleAuthHandler(page.get(), object : ActivityResultCaller by page.get() {
            override fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>) =
                page.get().registerForActivityResult(contract, callback).also { launcher = it as ActivityResultLauncher<Intent> }
        }).apply { callback = Callback { results += it }; page.start() }
    }

    private fun signIn(resultCode: Int, data: Intent?): MSDKError {
        val intent = Intent("sign-in")
        // Launching first makes Robolectric record the intent, so receiveResult can match it and
        // route the result to the registered callback.
        launcher.launch(intent)
        shadowOf(page.get()).receiveResult(intent, resultCode, data)
        // The last callback answer must be a failure; a success fails the cast.
        return (results.last() as Result.Failure).error
    }

    @Test
    fun exchangeTokenGivesTheServersToken() {
        val handler = handler()
        // Only the middle part of this token is base64 JSON (subject "7"); the parts around it are
        // plain text.
        val payload = Base64.encodeToString("""{"sub":"7"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        handler.exchangeToken("h.$payload.s", handler::exchangeToken)
        sdk.await { results.isNotEmpty() }
        // The token obtained by the exchange is an SdkServer grant for platform 8.
        assertEquals(8, sdk.server.grant((results.single() as Result.Success).data.accessToken).platform())
    }

    @Test
    fun cancelledOrFailedSignInIsReported() {
        handler()
        // RESULT_CANCELED with no data is reported as USER_CANCELLED.
        assertEquals(CommonError.USER_CANCELLED.code, signIn(Activity.RESULT_CANCELED, null).code)
        // RESULT_OK with a failed googleSignInStatus is reported as INVALID_PARAMETERS, with an
        // ApiException carrying that status code as the cause.
        val failed = signIn(Activity.RESULT_OK, Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)))
        assertEquals(CommonError.INVALID_PARAMETERS.code, failed.code)
        assertEquals(GoogleSignInStatusCodes.SIGN_IN_FAILED, (failed.cause as ApiException).statusCode)
    }
}
