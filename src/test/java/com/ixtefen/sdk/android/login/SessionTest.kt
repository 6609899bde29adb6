/*
 * Checks how AccountManagerInternal stores the active session. It is written as JSON under
 * KEY_ACTIVE_SESSION in the CryptoSharedPreference file and read back with every field. JSON that
 * uses the older key names (platform, login_platform, main_active_platform) is still parsed into
 * the current fields.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.login.AccountManagerInternal.KEY_ACTIVE_SESSION
import com.ixtefen.sdk.android.security.CryptoSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val sdk = TestSdk()

    @Test
    fun sessionIsReadBackFromItsStoredJsonAlsoWithTheOldKeys() {
        val token = sdk.loginGuest()
        val prefs = CryptoSharedPreference(RuntimeEnvironment.getApplication(), AccountManagerInternal.FILE_NAME)
            .getSharedPreferences()
        // The stored string, read through CryptoSharedPreference, contains the access token.
        assertTrue(prefs.getString(KEY_ACTIVE_SESSION, null)!!.contains(token.accessToken))
        val read = AccountManagerInternal.activeSession!!.token!!
        assertEquals(
            listOf(token.openId, token.refreshToken, token.expiryTimeInSeconds, 4, 4, true),
            listOf(read.openId, read.refreshToken, read.expiryTimeInSeconds, read.loginPlatform, read.primaryPlatform, read.isValid)
        )

        // commit writes at once, so the next getActiveToken reads this older-format JSON.
        prefs.edit().putString(KEY_ACTIVE_SESSION, """{"accessToken":"a","platform":8,"login_platform":8,"main_active_platform":4}""").commit()
        val old = getActiveToken()!!
        // login_platform 8 becomes loginPlatform, and main_active_platform 4 becomes
        // primaryPlatform.
        assertEquals(listOf(8, 4), listOf(old.loginPlatform, old.primaryPlatform))
    }
}
