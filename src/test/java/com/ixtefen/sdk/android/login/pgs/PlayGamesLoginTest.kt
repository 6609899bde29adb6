/*
 * Tests Play Games login (type 14) end to end. ShadowPlayServices makes GoogleApiAvailability
 * report Play services only once the GMS package is installed in the package manager. The test
 * sets playGames.promptPlayer to choose who signs in when prompted and reads signedInPlayer
 * afterwards. The failure test walks through the login's checks in order, each time removing the
 * cause of the last failure so the next check is reached.
 */
package com.ixtefen.sdk.android.login.pgs

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.games.PlayGamesApp
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Play services as a device has them: available once their package is installed (Robolectric has none). */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServices {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        // Throws NameNotFoundException until installPlayServices adds the package.
        context.packageManager.getPackageInfo(GMS, 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }
}

private const val GMS = "com.google.android.gms"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class])
class PlayGamesLoginTest {
    @get:Rule val sdk = TestSdk()
    private val app = RuntimeEnvironment.getApplication()
    private val playGames = PlayGamesApp.of(app)

    /**
     * A PackageInfo with just the package name is enough for getPackageInfo to find the package.
     */
    private fun installPlayServices() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = GMS })

    /**
     * login(14) waits for the answer; a success fails the cast.
     */
    private fun failure(): MSDKError = (sdk.login(14) as Result.Failure).error

    @Test
    fun signsInOnlyWhenNeededAndTheCodeBecomesTheSession() {
        installPlayServices()
        playGames.promptPlayer = "player1"
        val first = (sdk.login(14) as Result.Success).data
        assertEquals("player1", playGames.signedInPlayer)
        assertEquals(14, sdk.server.grant(first.accessToken).platform())
        assertEquals(first.accessToken, getActiveToken()?.accessToken)

        // With promptPlayer null a prompt would fail, so a success here shows the second login
        // reused the player who is already signed in.
        playGames.promptPlayer = null // a sign-in prompt now fails: a signed-in player never sees it
        val again = (sdk.login(14) as Result.Success).data
        assertEquals(first.openId, again.openId)
        assertEquals(again.accessToken, getActiveToken()?.accessToken)
    }

    @Test
    fun failuresOfEachStepComeBackAsTheirErrors() {
        // Before the package is installed, Play services are missing, which is reported as
        // UNSUPPORTED_OPERATION.
        assertEquals(CommonError.UNSUPPORTED_OPERATION.code, failure().code)
        installPlayServices()

        // A missing Play Games app id gives INVALID_PARAMETERS; the id is then set again so later
        // checks are reached.
        sdk.setting(MetaDataProvider.KEY_PLAY_GAMES_APP_ID, null)
        assertEquals(CommonError.INVALID_PARAMETERS.code, failure().code)
        sdk.setting(MetaDataProvider.KEY_PLAY_GAMES_APP_ID, "100002")

        // promptPlayer is still unset, so the sign-in prompt fails with LOGIN_FAILED.
        assertEquals(LoginError.LOGIN_FAILED.code, failure().code)
        playGames.promptPlayer = "player1"

        // An empty client id gives the same error as a missing one.
        sdk.setting(MetaDataProvider.KEY_PLAY_GAMES_CLIENT_ID, "")
        assertEquals(CommonError.INVALID_PARAMETERS.code, failure().code)
        sdk.setting(MetaDataProvider.KEY_PLAY_GAMES_CLIENT_ID, "web-client")

        // No active network is reported as INVALID_LOGIN_STATUS, and none of the failures left a
        // session.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(LoginError.INVALID_LOGIN_STATUS.code, failure().code)
        assertEquals(null, getActiveToken())
    }
}
