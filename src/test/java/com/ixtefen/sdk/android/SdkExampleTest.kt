/*
 * Runs a guest login, the registration form and a logout in order, as a game would, all against
 * the SdkServer that TestSdk starts. Each step answers asynchronously, so after each one the test
 * calls sdk.await, which idles the main looper until the step's answer has been recorded. The
 * `shown` list collects the form's dialog callbacks and `loggedOut` holds the logout answer. The
 * form is closed only after it reported being shown, which is why the test expects "shown" before
 * "closed".
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.login.handler.LogoutHandler
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.RegistrationFormManager
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The README's SDK example: a game logs a guest in, opens the registration form and logs out at the server stand-in, and prints each answer. */
@RunWith(RobolectricTestRunner::class)
class SdkExampleTest {
    /**
     * before() starts the app and an SdkServer and points the SDK's server URL setting at it;
     * after() closes every server the test started.
     */
    @get:Rule val sdk = TestSdk()

    @Test
    fun example() {
        println("SDK server stand-in at ${sdk.server.baseUrl()}")
        // setup() runs create, start and resume, so the game activity is resumed when it calls the
        // SDK.
        val game = sdk.activity().get()
        sdk.startLogin(game, 4) // LoginManager.login(game, 4) { result -> ... }, then runs the SDK login activity
        sdk.await { sdk.results.isNotEmpty() }
        // If the guest login failed, this cast throws and the test fails here.
        val token = (sdk.results[0] as Result.Success).data
        println("login: guest ${token.openId}, access token ${token.accessToken}")
        val form = RegistrationFormManager(game)
        val shown = mutableListOf<String>()
        form.openForm("MY", Locale.US, object : RegistrationFormCallback {
            override fun onResult(result: Result<RegistrationFormResult>) { println("registration form: $result") }
            override fun onDialogShown() { shown += "shown" }
            override fun onDialogClosed() { shown += "closed" }
        })
        // The test waits for onDialogShown before calling closeForm, so the form closes a dialog
        // that is already on screen.
        sdk.await { shown.isNotEmpty() }
        form.closeForm()
        sdk.await { shown.size == 2 }
        println("registration form: ${shown.joinToString(", then ")}")
        var loggedOut: Boolean? = null
        LogoutHandler(game, AccountBinder()).logout({ loggedOut = it }, false)
        sdk.await { loggedOut != null }
        // LogoutTest shows that grant returns null once logout has succeeded, so this line prints
        // false.
        println("logout: $loggedOut; the server still knows the token: ${sdk.server.grant(token.accessToken) != null}")
        assertEquals(listOf("shown", "closed"), shown)
        assertEquals(true, loggedOut)
    }
}
