/*
 * Tests RegistrationFormManager.openForm against the TestSdk server. The callback writes every
 * Result and the "shown"/"closed" markers into one events list, so tests assert on their order as
 * well as their content. open waits until the list holds a given total, so each call passes the
 * running count it expects, not the count for that call alone. The dialog and its InternalWebView
 * are read from the latest shown dialog, and the page side is driven through the JavaScript
 * interface registered as msdkRegistrationForm.
 */
package com.ixtefen.sdk.android.registration

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.FrameLayout
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.RegistrationFormManager
import com.ixtefen.sdk.android.registration.form.jsInterface.RegistrationFormJsInterface
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult
import com.ixtefen.sdk.android.webview.InternalWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sdkserver.SdkServer.FormRegion
import sdkserver.SdkServer.FormUser
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RegistrationFormTest {
    @get:Rule val sdk = TestSdk()
    private val events = mutableListOf<Any>()
    private val manager by lazy { RegistrationFormManager(sdk.activity().get()) }
    private val callback = object : RegistrationFormCallback {
        override fun onResult(result: Result<RegistrationFormResult>) { events += result }
        override fun onDialogShown() { events += "shown" }
        override fun onDialogClosed() { events += "closed" }
    }
    /**
     * Always the most recently shown dialog, so after a second form opens this points at the new
     * one.
     */
    private val dialog: Dialog get() = ShadowDialog.getLatestDialog()
    /**
     * The form's web view is the first child of the dialog's web container.
     */
    private val webView get() = dialog.findViewById<FrameLayout>(R.id.msdk_web_container).getChildAt(0) as InternalWebView

    /**
     * answers is the total size of events to wait for, counted from the start of the test.
     */
    private fun open(region: String, answers: Int = 1) {
        manager.openForm(region, Locale.US, callback)
        sdk.await { events.size >= answers }
    }

    /**
     * Returns the failure's code paired with its cause message; by default the last event, which
     * must be a Failure.
     */
    private fun error(at: Int = events.size - 1) = (events[at] as Result.Failure).error.let { it.code to it.cause?.message }
    /**
     * The flags of the latest success, as [hasSkipped, hasIdentified, isFormShown].
     */
    private fun success() = (events.filterIsInstance<Result.Success<*>>().last().data as RegistrationFormResult)
        .run { listOf(hasSkipped, hasIdentified, isFormShown) }

    @Test
    fun openFormShowsThePageWhichGetsTheRequirementAndExitsWithTheResult() {
        val token = sdk.loginGuest().accessToken
        open("my")
        assertEquals(listOf("shown"), events)
        // The page URL carries the guest token, the region as passed, the app id and Locale.US
        // written as en_US.
        assertEquals("${sdk.server.baseUrl()}/registration/form?access_token=$token&region=my&app_id=100001&locale=en_US",
            shadowOf(webView).lastLoadedUrl)
        val page = shadowOf(webView).getJavascriptInterface("msdkRegistrationForm") as RegistrationFormJsInterface
        // "m1" is the message id and "answer" the page function; the reply is evaluated as
        // answer("m1", {...}).
        page.getRequirement("m1", "answer")
        sdk.await { shadowOf(webView).lastEvaluatedJavascript != null }
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("answer(\"m1\", {\"game_requirement\":{") && script.contains("\"is_required\":true"))
        open("my") // a second openForm while the dialog shows does nothing
        // The exit flags and empty message give a success with flags true, false, true, followed
        // by "closed", for three events.
        page.onExit(true, false, "")
        sdk.await { events.size == 3 }
        assertEquals(listOf(true, false, true), success())
        assertEquals("closed", events[2])
        // Upper-case "MY" also opens a form; events[3] is its "shown", so the failure lands at
        // index 4 and "closed" at 5.
        open("MY", 4)
        (shadowOf(webView).getJavascriptInterface("msdkRegistrationForm") as RegistrationFormJsInterface).onExit(false, false, "bad")
        sdk.await { events.size == 6 }
        // An exit that is not a success becomes JAVASCRIPT_ERROR with the page's message as the
        // cause.
        assertEquals(CommonError.JAVASCRIPT_ERROR.code to "bad", error(4))
    }

    @Test
    fun openFormAnswersWithoutADialogWhenItIsNotNeededOrCannotBeMade() {
        // Without a login the answer is INVALID_TOKEN and no dialog is made.
        open("MY")
        assertEquals(LoginError.INVALID_TOKEN.code, error().first)
        val openId = sdk.loginGuest().openId
        open("FR", 2)
        assertEquals(CommonError.UNSUPPORTED_OPERATION.code, error().first)
        sdk.server.formRegions["XX"] = FormRegion(true, true, "")
        // A region configured on the server with these values still gives SERVER_ERROR instead of
        // a dialog.
        open("XX", 3)
        assertEquals(CommonError.SERVER_ERROR.code, error().first)
        sdk.server.formUsers[openId] = FormUser(false, true)
        open("MY", 4)
        // With a server-side record for this user, openForm answers at once with isFormShown
        // false.
        assertEquals(listOf(false, true, false), success())
        val network = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // Clearing the active network makes the next open fail with NETWORK_EXCEPTION.
        shadowOf(network as ConnectivityManager).setActiveNetworkInfo(null)
        open("MY", 5)
        assertEquals(CommonError.NETWORK_EXCEPTION.code, error().first)
        // None of the five answers above opened a dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun backClosesOnlyASkippableFormAndALoadErrorShowsARetryThatReloads() {
        sdk.loginGuest()
        open("MY")
        // Back on the MY form does not close it.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "offline", "http://x")
        // A load error adds a retry view asynchronously, so wait for it before clicking.
        sdk.await { dialog.findViewById<View>(R.id.msdk_web_retry) != null }
        dialog.findViewById<View>(R.id.msdk_web_retry).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertNull(dialog.findViewById(R.id.msdk_web_retry))
        // closeForm adds only "closed", no Result, so events reaches 2.
        manager.closeForm()
        sdk.await { events.size == 2 }
        assertFalse(dialog.isShowing)
        open("TH", 3)
        dialog.onBackPressed()
        // Back on the TH form closes it and gives a success plus "closed": shown, closed, shown,
        // result, closed is five events.
        sdk.await { events.size == 5 }
        assertEquals(listOf("shown", "closed", "shown", "closed"), events.filterIsInstance<String>())
        assertEquals(listOf(false, false, true), success())
    }
}
