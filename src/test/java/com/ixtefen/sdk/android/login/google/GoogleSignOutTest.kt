/*
 * Checks GoogleUnAuthHandler when no Google client exists. unAuthorize returns true at once, and
 * LoginHandlersFactory returns this handler for platform 8 and lists it among all sign-out
 * handlers. So a full logout after a guest login, which also runs it, still answers true.
 */
package com.ixtefen.sdk.android.login.google

import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LogoutHandler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleSignOutTest {
    @get:Rule val sdk = TestSdk()

    @Test
    fun withoutAClientSignOutSucceedsAtOnceAndLogoutRunsIt() {
        val activity = sdk.activity().get()
        // unAuthorize suspends, so runBlocking waits for its Boolean.
        assertTrue(runBlocking { GoogleUnAuthHandler(activity).unAuthorize() })
        assertTrue(LoginHandlersFactory.getUnAuthHandler(activity, 8) is GoogleUnAuthHandler)
        assertTrue(LoginHandlersFactory.getUnAuthHandlers(activity).any { it is GoogleUnAuthHandler })
        sdk.loginGuest()
        var answer: Boolean? = null
        LogoutHandler(activity, AccountBinder()).logout({ answer = it }, false)
        sdk.await { answer != null }
        assertTrue(answer!!)
    }
}
