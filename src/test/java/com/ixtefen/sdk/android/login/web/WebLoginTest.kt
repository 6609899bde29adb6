/*
 * Robolectric tests that run web login end to end through the TestSdk rule and its local server.
 * openPage starts a login and builds the LoginWebAuthActivity from the request the login activity
 * recorded. followRedirect plays the server's redirect into the page's web view client, which
 * finishes the page. answer then delivers the page's result back to the login activity and takes
 * the Result that LoginManager's callback appended to sdk.results. The request is peeked in
 * openPage and only consumed in answer, so each openPage must be paired with exactly one answer,
 * in order.
 */
package com.ixtefen.sdk.android.login.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.garena.GarenaWebAuthHandler
import com.ixtefen.sdk.android.login.garena.model.EmailLoginParams
import com.ixtefen.sdk.android.login.garena.model.EmailLoginWebTitle
import com.ixtefen.sdk.android.login.garena.ui.EmailAuthActivity
import com.ixtefen.sdk.android.login.garena.ui.GarenaAuthActivity
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebLoginTest {
    @get:Rule val sdk = TestSdk()

    private fun webView(page: Activity): WebView = page.findViewById(R.id.webview)

    /**
     * The shadow only records the URL string, so it is parsed into a Uri so the tests can read
     * single query parameters.
     */
    private fun loaded(page: Activity): Uri = Uri.parse(shadowOf(webView(page)).lastLoadedUrl)

    /** What a browser does: fetches the URL the web view loaded and hands the server's redirect to its client. */
    private fun followRedirect(page: Activity) {
        val view = webView(page)
        val connection = URL(shadowOf(view).lastLoadedUrl).openConnection() as HttpURLConnection
        // Turning off automatic redirects keeps the 3xx response, so its Location header holds the
        // redirect URL with the code instead of the followed page.
        connection.instanceFollowRedirects = false
        // The Location value goes to shouldOverrideUrlLoading, the same hook a real web view calls
        // on navigation, which is where the page is expected to finish with its result.
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, connection.getHeaderField("Location"))
    }

    /** Logs in on type through LoginManager and opens the page the login activity started. */
    private fun openPage(type: Int): LoginWebAuthActivity {
        sdk.startLogin(sdk.activity().get(), type)
        // peek leaves the request in the shadow's queue, so answer can still take it with
        // nextStartedActivityForResult later.
        val request = shadowOf(sdk.loginActivity.get()).peekNextStartedActivityForResult()
        return Robolectric.buildActivity(LoginWebAuthActivity::class.java, request.intent).setup().get()
    }

    /** Hands the page's result back to the login activity; the answer LoginManager's callback gets. */
    private fun answer(page: Activity): Result<AuthToken> {
        // Consumes the request peeked by openPage; a second openPage in the same test then sees
        // its own request at the head of the queue.
        val request = shadowOf(sdk.loginActivity.get()).nextStartedActivityForResult
        shadowOf(sdk.loginActivity.get()).receiveResult(request.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        // The callback result arrives asynchronously, so wait for it; removeAt(0) takes the
        // oldest, so results come out in the order the logins finished.
        sdk.await { sdk.results.isNotEmpty() }
        return sdk.results.removeAt(0)
    }

    @Test
    fun webLoginCodeBecomesTheSessionOnce() {
        val page = openPage(1)
        // The trailing "?" checks that parameters follow the base URL directly, not some other
        // path.
        assertTrue(loaded(page).toString().startsWith(LoginConstants.WEB_AUTH_URL + "?"))
        assertEquals(MetaDataProvider.appId, loaded(page).getQueryParameter("client_id"))
        assertEquals(LocaleUtils.getLocaleStringForServer(), loaded(page).getQueryParameter("locale"))
        followRedirect(page)
        assertTrue(page.isFinishing)
        val token = (answer(page) as Result.Success).data
        // The server's record for the issued access token carries platform 1, the type passed to
        // openPage.
        assertEquals(1, sdk.server.grant(token.accessToken).platform())
        assertEquals(1, token.loginPlatform)
        assertEquals(token.accessToken, getActiveToken()?.accessToken)
        // A successful answer also finishes the login activity, not only the page.
        assertTrue(sdk.loginActivity.get().isFinishing)
        // the same code again is refused
        val again = runBlocking { LoginWebAuthHandler.handleRedirectUri(shadowOf(page).resultIntent.dataString!!, 1) }
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT.code, (again as Result.Failure).error.code)
    }

    @Test
    fun emailLoginOpensTheEmailPageWithItsTitle() {
        // Type 13 does not load WEB_AUTH_URL but the universal email login page, with its own
        // parameter names (app_id, source, content).
        val fallback = loaded(openPage(13))
        assertEquals("/universal/email/login", fallback.path)
        assertEquals(MetaDataProvider.appId, fallback.getQueryParameter("app_id"))
        assertEquals(LocaleUtils.getLocaleStringForServer(), fallback.getQueryParameter("locale"))
        assertEquals(MetaDataProvider.channelSource.toString(), fallback.getQueryParameter("source"))
        assertEquals(EmailLoginWebTitle.LOGIN.value, fallback.getQueryParameter("content"))

        // A bare ComponentActivity is enough as the caller; its recorded started-for-result intent
        // shows what GarenaWebAuthHandler launches.
        val caller = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        GarenaWebAuthHandler(caller, caller).authorize(EmailLoginParams(EmailLoginWebTitle.LOGIN))
        val intent = shadowOf(caller).nextStartedActivityForResult.intent
        // Building the page from that intent shows the title set in EmailLoginParams reaches the
        // loaded URL's content parameter.
        val titled = loaded(Robolectric.buildActivity(LoginWebAuthActivity::class.java, intent).setup().get())
        assertEquals(EmailLoginWebTitle.LOGIN.value, titled.getQueryParameter("content"))
    }

    @Test
    fun closedPageIsCancelledAndUnknownCodeFails() {
        val closed = openPage(1)
        // Pressing back without a redirect finishes the page with no code, which answer turns into
        // USER_CANCELLED.
        closed.onBackPressedDispatcher.onBackPressed()
        assertEquals(CommonError.USER_CANCELLED.code, (answer(closed) as Result.Failure).error.code)

        val refused = openPage(13)
        // This redirect skips the server, so the code was never issued and the exchange fails with
        // INVALID_GRANT, leaving no active token.
        shadowOf(webView(refused)).webViewClient.shouldOverrideUrlLoading(webView(refused), LoginConstants.REDIRECT_URL + "?code=unknown")
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT.code, (answer(refused) as Result.Failure).error.code)
        assertNull(getActiveToken())
    }

    @Test
    fun pageActivitiesLoadTheirOwnUrlsAndEndOnTheRedirect() {
        val app = RuntimeEnvironment.getApplication()
        // Built directly from LoginWebAuthActivity.intent, with no login activity involved, so
        // only the page's own loading and ending are checked.
        val garena = Robolectric.buildActivity(
            GarenaAuthActivity::class.java, LoginWebAuthActivity.intent(app, GarenaAuthActivity::class.java, LoginParams(1))
        ).setup().get()
        assertEquals("/universal/oauth", loaded(garena).path)
        assertEquals("code", loaded(garena).getQueryParameter("response_type"))
        assertEquals(MetaDataProvider.appId, loaded(garena).getQueryParameter("client_id"))
        // A download started in the page is handed off as an ACTION_VIEW intent for the same URL;
        // NEW_TASK is required to start it outside the page's task.
        shadowOf(webView(garena)).downloadListener.onDownloadStart("http://example.com/a.apk", "", "", "", 0)
        val browser = shadowOf(garena).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://example.com/a.apk", browser.action to browser.dataString)
        assertTrue(browser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val email = Robolectric.buildActivity(
            EmailAuthActivity::class.java,
            LoginWebAuthActivity.intent(app, EmailAuthActivity::class.java, EmailLoginParams(EmailLoginWebTitle.LOGIN))
        ).setup().get()
        assertEquals("/universal/email/login", loaded(email).path)
        assertEquals(EmailLoginWebTitle.LOGIN.value, loaded(email).getQueryParameter("content"))
        // Both page types end the same way: following the server redirect finishes them with
        // RESULT_OK and the redirect URL carrying a code.
        for (page in listOf(garena, email)) {
            followRedirect(page)
            assertTrue(page.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
            assertTrue(shadowOf(page).resultIntent.dataString!!.startsWith(LoginConstants.REDIRECT_URL + "?code="))
        }
    }
}
