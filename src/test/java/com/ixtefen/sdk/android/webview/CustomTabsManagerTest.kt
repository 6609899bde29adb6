/*
 * Tests CustomTabsManager against a fake browser set up with Robolectric shadows. installBrowser
 * registers an activity for http VIEW intents and a custom-tabs service whose binder is the
 * Browser service. Browser saves the session token it is given, so hideTab can send TAB_HIDDEN
 * through the callback the manager registered. Recorder logs deep links, errors and cancels, so
 * the tests check the order in which open, new intents and tab hiding reach a listener.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsCallback.TAB_HIDDEN
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken as Token
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformError
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CustomTabsManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var session: Token? = null

    /** Keeps the session to hide the tab. */
    private inner class Browser : CustomTabsService() {
        /**
         * Saving the token gives hideTab access to the session's callback.
         */
        override fun newSession(t: Token) = true.also { session = t }
        override fun warmup(f: Long) = true
        override fun mayLaunchUrl(t: Token, u: Uri?, e: Bundle?, o: MutableList<Bundle>?) = true
        override fun extraCommand(n: String, a: Bundle?): Bundle? = null
        override fun updateVisuals(t: Token, b: Bundle?) = true
        override fun requestPostMessageChannel(t: Token, u: Uri) = true
        override fun postMessage(t: Token, m: String, e: Bundle?) = 0
        override fun validateRelationship(t: Token, r: Int, u: Uri, e: Bundle?) = true
        override fun receiveFile(t: Token, u: Uri, p: Int, e: Bundle?) = true
    }

    /** The host's part: a browser with a custom-tabs service, known to the package manager. */
    private fun installBrowser() {
        val pm = shadowOf(app.packageManager)
        val main = ComponentName("browser", "Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
        val tabs = ComponentName("browser", "Tabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        // Binding to the tabs component now returns Browser's binder, so the manager's connection
        // completes within the test.
        shadowOf(app).setComponentNameAndServiceForBindService(tabs, Browser().onBind(null))
    }

    private class Recorder : CustomTabsManager.Listener {
        val events = mutableListOf<String>()
        override fun onDeepLinkTrigger(deepLink: String) { events += deepLink }
        override fun onError(error: MSDKError) { events += "error" }
        override fun onCanceled() { events += "canceled" }
    }

    private fun hideTab() {
        // Needs a session, so open must run and the looper must idle first; idling again delivers
        // whatever the event posts.
        session!!.callback!!.onNavigationEvent(TAB_HIDDEN, null)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun isSupportNeedsABrowserWithCustomTabs() {
        // With no browser installed there is no custom-tabs service, so support is false.
        assertFalse(CustomTabsManager.isSupport(app))
        installBrowser()
        assertTrue(CustomTabsManager.isSupport(app))
    }

    @Test
    fun openFailsFromAPlainActivityOrWithoutCustomTabs() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = CustomTabsManager(activity).open("https://example.org", listener = Recorder())
        // A plain Activity cannot host the manager and gets UNSUPPORTED_OPERATION.
        assertEquals(CommonError.UNSUPPORTED_OPERATION.code, (result as Result.Failure).error.code)
        val component = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val noTabs = CustomTabsManager(component).open("https://example.org", listener = Recorder())
        // A ComponentActivity passes that check, but with no browser installed opening fails with
        // CANNOT_START_ACTIVITY.
        assertEquals(PlatformError.CANNOT_START_ACTIVITY.code, (noTabs as Result.Failure).error.code)
    }

    @Test
    fun deepLinkIsReportedAndItsHiddenTabIsNoCancel() {
        installBrowser()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val manager = CustomTabsManager(controller.get())
        val first = Recorder()
        assertEquals(Result.SUCCESS, manager.open("https://example.org/auth", listener = first))
        ShadowLooper.idleMainLooper()
        assertEquals("https://example.org/auth", shadowOf(controller.get()).nextStartedActivity.dataString)
        // The deep link arrives as a new intent before the tab is hidden; the later hide then adds
        // no "canceled".
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("game://auth?code=1")))
        hideTab()
        assertEquals(listOf("game://auth?code=1"), first.events)

        val second = Recorder()
        manager.open("https://example.org/auth", listener = second)
        ShadowLooper.idleMainLooper()
        // Hiding first with no deep link reports "canceled"; the deep link arriving afterwards is
        // still delivered to the same listener.
        hideTab()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("game://auth?code=2")))
        assertEquals(listOf("canceled", "game://auth?code=2"), second.events)
        // The second session's events never reach the first listener.
        assertEquals(listOf("game://auth?code=1"), first.events)
    }
}
