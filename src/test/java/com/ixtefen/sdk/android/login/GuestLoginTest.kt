/*
 * Checks guest login (platform 4) against SdkServer. The token the callback gets must be a server
 * grant, and it becomes both the active token and the last login token. A second login on the same
 * device keeps the openId but gets a new access token. Server refusals map to CommonError codes
 * and save no session, and closing the login activity before any answer gives USER_CANCELLED.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class GuestLoginTest {
    @get:Rule val sdk = TestSdk()

    @Test
    fun guestTokenIsTheSessionAndTheDeviceStaysTheSameGuest() {
        val token = sdk.loginGuest()
        assertEquals(4, sdk.server.grant(token.accessToken).platform())
        assertEquals(4, token.loginPlatform)
        // The login activity finishes itself once it has answered.
        assertTrue(sdk.loginActivity.get().isFinishing)
        assertEquals(token.accessToken, getActiveToken()?.accessToken)
        assertEquals(token.accessToken, AccountManagerInternal.lastLoginToken?.accessToken)

        val again = sdk.loginGuest()
        assertEquals(token.openId, again.openId)
        assertNotEquals(token.accessToken, again.accessToken)
    }

    @Test
    fun refusalsAreFailuresWithTheMappedError() {
        // This server knows the app by another key, and startServer repoints the server setting,
        // so the logins that follow go to it.
        sdk.startServer("not-this-app-key")
        // The wrong app key comes back as INVALID_PARAMETERS, and the unknown platform type 99
        // comes back as UNSUPPORTED_OPERATION.
        assertEquals(CommonError.INVALID_PARAMETERS.code, (sdk.login(4) as Result.Failure).error.code)
        assertEquals(CommonError.UNSUPPORTED_OPERATION.code, (sdk.login(99) as Result.Failure).error.code)
        assertNull(getActiveToken())
    }

    @Test
    fun loginClosedBeforeTheServerAnswersIsCancelled() {
        // The socket never accepts a connection, so no request gets an answer and cancellation is
        // the only possible outcome; use closes the socket at the end.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            sdk.setting(MetaDataProvider.KEY_SERVER_URL, "http://${silent.inetAddress.hostAddress}:${silent.localPort}")
            sdk.startLogin(sdk.activity().get(), 4)
            // The activity is finished and destroyed as when the user leaves it, and the callback
            // must then get exactly one USER_CANCELLED.
            sdk.loginActivity.get().finish()
            sdk.loginActivity.pause().stop().destroy()
            sdk.await { sdk.results.isNotEmpty() }
            assertEquals(listOf(CommonError.USER_CANCELLED.code), sdk.results.map { (it as Result.Failure).error.code })
        }
    }
}
