/*
 * Drives LogoutHandler.logout and logoutLocally against a session that comes from a guest login or
 * is saved directly. The `answers` list records every listener call in order, so tests check both
 * the values and how many calls were made. A successful logout removes the grant on SdkServer,
 * clears WebView cookies and drops the active token. A server refusal keeps the session unless
 * ignoreServerError is true.
 */
package com.ixtefen.sdk.android.login

import android.webkit.CookieManager
import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.login.handler.LogoutHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @get:Rule val sdk = TestSdk()
    private val answers = mutableListOf<Boolean>()
    /**
     * Each call makes a new resumed activity and a new handler, so calls share only the SDK's
     * stored session.
     */
    private fun logout(ignoreServerError: Boolean) =
        LogoutHandler(sdk.activity().get(), AccountBinder()).logout({ answers += it }, ignoreServerError)

    @Test
    fun logoutForgetsTheTokenSignsOutAndClearsTheSessionOnce() {
        val token = sdk.loginGuest()
        // The cookie lets the test see that logout clears the WebView session.
        CookieManager.getInstance().setCookie(sdk.server.baseUrl(), "web=1")
        logout(false)
        sdk.await { answers.isNotEmpty() }
        assertNull(sdk.server.grant(token.accessToken))
        assertFalse(CookieManager.getInstance().hasCookies())
        assertNull(getActiveToken())
        logout(false)
        sdk.await { answers.size > 1 }
        // The second logout finds no session and answers false.
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun aRefusedLogoutKeepsTheSessionUnlessServerErrorsAreIgnored() {
        // The server never issued this access token, and the expiry never passes, so the session
        // is active locally but the server refuses it.
        AccountManagerInternal.saveLoginSession(AuthToken("unknown", 4).apply { expiryTimeInSeconds = Long.MAX_VALUE })
        logout(false)
        sdk.await { answers.isNotEmpty() }
        assertNotNull(getActiveToken())
        logout(true)
        sdk.await { answers.size > 1 }
        // The refused logout answers false and keeps the session. With ignoreServerError the
        // refusal is ignored, so the answer is true and the session is cleared.
        assertEquals(listOf(false, true), answers)
        assertNull(getActiveToken())
    }

    @Test
    fun theListenerOfADestroyedActivityIsNeverCalled() {
        val token = sdk.loginGuest()
        val game = sdk.activity()
        LogoutHandler(game.get(), AccountBinder()).logout({ answers += it }, false)
        // The activity is destroyed before any answer, so the wait watches the server and the
        // local session instead of the listener, which must never be called.
        game.pause().stop().destroy()
        sdk.await { sdk.server.grant(token.accessToken) == null && getActiveToken() == null }
        assertEquals(emptyList<Boolean>(), answers)
    }

    @Test
    fun logoutLocallyClearsTheSessionWithoutARequest() {
        val token = sdk.loginGuest()
        LogoutHandler(sdk.activity().get(), AccountBinder()).logoutLocally()
        sdk.await { getActiveToken() == null }
        // logoutLocally sends no request, so the server still holds the grant.
        assertNotNull(sdk.server.grant(token.accessToken))
    }
}
