/*
 * Drives Google login (type 8) through its web flow. startLoginWithBrowser registers a browser
 * activity and a custom tabs service with the package manager. It binds that service to a Binder
 * whose newSession keeps the tab callback in `tab`, starts the login and returns the URL the login
 * activity opened. Tests then fetch that URL from SdkServer as a browser would and give the
 * redirect to the login activity through newIntent, or close the tab through the kept callback.
 */
package com.ixtefen.sdk.android.login.google

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.ICustomTabsService
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsService
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Login type 8 without Play services (as in Robolectric): the web flow. */
@RunWith(RobolectricTestRunner::class)
class GoogleWebLoginTest {
    @get:Rule val sdk = TestSdk()
    /**
     * Holds the tab callback once the login opens a custom tabs session; it is null until then.
     */
    private var tab: ICustomTabsCallback? = null

    /** The host's part: a browser with custom tabs, seen by the package manager. */
    private fun startLoginWithBrowser(): Uri {
        val app = RuntimeEnvironment.getApplication()
        val page = ComponentName("test.browser", "Page")
        val tabs = ComponentName("test.browser", "Tabs")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(page)
            // Registers an activity that handles ACTION_VIEW for http URLs, as a browser does.
            addIntentFilterForActivity(page, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
            addServiceIfNotPresent(tabs)
            // The custom tabs connection action lets the SDK find and bind this service.
            addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        }
        val service = object : ICustomTabsService.Default() {
            override fun newSession(callback: ICustomTabsCallback) = true.also { tab = callback }
        }
        // Binding to this component returns this Binder, and attachInterface lets asInterface
        // return the service object directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
            tabs, Binder().apply { attachInterface(service, ICustomTabsService.DESCRIPTOR) })
        sdk.startLogin(sdk.activity().get(), 8)
        // Idling runs the login's pending main-looper work, so the tab launch has been recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The auth URL is the data of the intent the login activity started.
        return shadowOf(sdk.loginActivity.get()).nextStartedActivity.data!!
    }

    /**
     * Waits for the first answer and returns its error. A second call finds the same answer at
     * once.
     */
    private fun error() = sdk.await { sdk.results.isNotEmpty() }.let { (sdk.results[0] as Result.Failure).error }

    @Test
    fun withoutCustomTabsItFails() {
        // No browser and no tabs service are registered here, so the login fails with
        // UNSUPPORTED_OPERATION.
        sdk.startLogin(sdk.activity().get(), 8)
        assertEquals(CommonError.UNSUPPORTED_OPERATION.code, error().code)
        assertEquals("Custom tabs is not supported.", error().cause?.message)
    }

    @Test
    fun theTabOpensOnTheAuthUrlAndItsRedirectBecomesAToken() {
        val url = startLoginWithBrowser()
        assertEquals(MetaDataProvider.appId, url.getQueryParameter("client_id"))
        assertEquals("8", url.getQueryParameter("platform"))
        // Acts as the browser: it requests the auth URL without following redirects, so the
        // Location header keeps the redirect.
        val browser = URL(url.toString()).openConnection() as HttpURLConnection
        browser.instanceFollowRedirects = false
        // The redirect reaches the running login activity as a new ACTION_VIEW intent.
        sdk.loginActivity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))))
        sdk.await { sdk.results.isNotEmpty() }
        assertEquals(8, sdk.server.grant((sdk.results.single() as Result.Success).data.accessToken).platform())
    }

    @Test
    fun aTabClosedWithoutTheRedirectIsCancelled() {
        startLoginWithBrowser()
        // Hiding the tab before any redirect arrives counts as the user leaving, so the login
        // reports USER_CANCELLED.
        tab!!.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null)
        assertEquals(CommonError.USER_CANCELLED.code, error().code)
    }
}
