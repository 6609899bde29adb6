package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.login.handler.LogoutHandler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's SDK example: a game logs a guest in and out at the server stand-in, and prints each answer. */
@RunWith(RobolectricTestRunner::class)
class SdkExampleTest {
    @get:Rule val sdk = TestSdk()

    @Test
    fun example() {
        println("SDK server stand-in at ${sdk.server.baseUrl()}")
        val game = sdk.activity().get()
        sdk.startLogin(game, 4) // LoginManager.login(game, 4) { result -> ... }, then runs the SDK login activity
        sdk.await { sdk.results.isNotEmpty() }
        val token = (sdk.results[0] as Result.Success).data
        println("login: guest ${token.openId}, access token ${token.accessToken}")
        var loggedOut: Boolean? = null
        LogoutHandler(game, AccountBinder()).logout({ loggedOut = it }, false)
        sdk.await { loggedOut != null }
        println("logout: $loggedOut; the server still knows the token: ${sdk.server.grant(token.accessToken) != null}")
        assertEquals(true, loggedOut)
    }
}
