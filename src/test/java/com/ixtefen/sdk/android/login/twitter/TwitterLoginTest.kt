/*
 * Tests Twitter login (type 11) in several ways. These are the web OAuth flow in the fragment
 * tagged OAUTH_FRAGMENT inside the login activity, single sign-on through the Twitter app when it
 * is installed, cancellation and failures, a second login while one runs, recreating the activity
 * mid-flow, and logout clearing the Twitter session. The helpers find the fragment's WebView and
 * give URLs to its WebViewClient as if the page had navigated there. sdk.results keeps answers in
 * order, and tests index it to tell which attempt each answer belongs to.
 */
package com.ixtefen.sdk.android.login.twitter

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestSdk
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.handler.LogoutHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.CustomTwitterOAuthFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TwitterLoginTest {
    @get:Rule val sdk = TestSdk()
    /**
     * The redirect Twitter sends after the user allows access, carrying an OAuth token and secret.
     */
    private val callbackUrl = "twittersdk://callback?oauth_token=42-tk&oauth_token_secret=ts"
    /**
     * Because this is a getter, each read goes to the current TwitterCore session manager.
     */
    private val twitter get() = TwitterCore.getInstance().sessionManager
    private fun view() = sdk.loginActivity.get().supportFragmentManager.findFragmentByTag("OAUTH_FRAGMENT")!!.requireView()
    private fun webView() = view().findViewById<WebView>(R.id.tw_web_view)
    /**
     * Calls the client's shouldOverrideUrlLoading as if the page had navigated to url, without
     * loading anything.
     */
    private fun visit(url: String) = webView().let { it.webViewClient.shouldOverrideUrlLoading(it, url) }
    private fun login() = sdk.startLogin(sdk.activity().get(), 11)
    /**
     * Returns the i-th answer as a failure; a success fails the cast.
     */
    private fun error(i: Int) = (sdk.results[i] as Result.Failure).error

    @Test
    fun webLoginMakesTheTwitterSessionAnSdkSession() {
        login()
        // The spinner is visible while the OAuth page loads.
        assertEquals(View.VISIBLE, view().findViewById<View>(R.id.tw_spinner).visibility)
        assertEquals(true, webView().settings.javaScriptEnabled)
        // The first URL the WebView loaded carries local-twitter-key as oauth_consumer_key.
        assertEquals("local-twitter-key", android.net.Uri.parse(shadowOf(webView()).lastLoadedUrl).getQueryParameter("oauth_consumer_key"))
        visit(callbackUrl)
        sdk.await { sdk.results.isNotEmpty() }
        val token = (sdk.results[0] as Result.Success).data
        // The callback's token and secret become the active Twitter session.
        assertEquals("42-tk" to "ts", twitter.activeSession.authToken.let { it.token to it.secret })
        // For the callback token 42-tk, the server's grant has openId t42.
        assertEquals("t42", sdk.server.grant(token.accessToken).openId())
        assertEquals(11, token.loginPlatform)
        assertEquals(token.accessToken, getActiveToken()?.accessToken)
    }

    @Test
    fun ssoStartsTheTwitterAppWhoseResultCompletesTheLogin() {
        // When the Twitter app's sign-on activity is present, the handler starts it for a result
        // instead of using the web flow.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addActivityIfNotPresent(ComponentName("com.twitter.android", "com.twitter.android.SingleSignOnActivity"))
        login()
        val login = shadowOf(sdk.loginActivity.get())
        val sso = login.nextStartedActivityForResult.intent
        assertEquals("com.twitter.android.SingleSignOnActivity", sso.component?.className)
        // The consumer key and secret go to the Twitter app as the ck and cs extras.
        assertEquals("local-twitter-key" to "local-twitter-secret", sso.getStringExtra("ck") to sso.getStringExtra("cs"))
        // The app answers RESULT_OK with tk and ts extras, which become the Twitter session and
        // complete the SDK login.
        login.receiveResult(sso, Activity.RESULT_OK, Intent().putExtra("tk", "7-tk").putExtra("ts", "ts"))
        sdk.await { sdk.results.isNotEmpty() }
        assertEquals("7-tk", twitter.activeSession.authToken.token)
        assertEquals(getActiveToken()?.accessToken, (sdk.results[0] as Result.Success).data.accessToken)
    }

    @Test
    fun backCancelsOtherFailuresFailASecondLoginFailsAtOnceAFinishingActivityGetsNoAnswer() {
        login()
        val first = sdk.loginActivity
        // A second login while the first is running fails at once with LOGIN_FAILED and leaves the
        // first one running.
        login()
        assertEquals(LoginError.LOGIN_FAILED.code, error(0).code)
        // Pressing back in the first login activity cancels it, which is answered as
        // USER_CANCELLED.
        first.get().onBackPressedDispatcher.onBackPressed()
        sdk.await { sdk.results.size > 1 }
        assertEquals(CommonError.USER_CANCELLED.code, error(1).code)

        login()
        // A callback that is denied and has no token fails the login and saves no Twitter session.
        visit("twittersdk://callback?denied=42")
        sdk.await { sdk.results.size > 2 }
        assertEquals(LoginError.LOGIN_FAILED.code, error(2).code)
        assertEquals("Failed to get authorization, no token and secret", error(2).cause?.message)
        assertNull(twitter.activeSession)

        val finishing = Robolectric.buildActivity(FragmentActivity::class.java).create().get().apply { finish() }
        // authorize is called on an activity that is already finishing.
        TwitterAuthHandler(finishing, finishing).apply { callback = Callback { sdk.results += it } }.authorize(LoginParams(11))
        shadowOf(Looper.getMainLooper()).idle()
        // Three answers exist already, so 3 means authorize neither answered nor added a fragment.
        assertEquals(3, sdk.results.size + finishing.supportFragmentManager.fragments.size)
    }

    @Test
    fun aPlainActivityFailsAndFreesTheLoginAFragmentWithoutViewSavesItsState() {
        val plain = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        // A ComponentActivity is not a FragmentActivity, so it cannot host the OAuth fragment and
        // the login fails with LOGIN_FAILED.
        TwitterAuthHandler(plain, plain).apply { callback = Callback { sdk.results += it } }.authorize(LoginParams(11))
        sdk.await { sdk.results.isNotEmpty() }
        assertEquals(LoginError.LOGIN_FAILED.code, error(0).code)
        // The failed attempt must not leave a login in progress, or this one would fail at once as
        // a second login does.
        login()
        assertEquals(View.VISIBLE, view().findViewById<View>(R.id.tw_spinner).visibility)

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // The fragment is added directly and not by the handler; saving the host's state must not
        // throw.
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, CustomTwitterOAuthFragment()).commitNow()
        host.saveInstanceState(Bundle())
    }

    @Test
    fun theRestoredFragmentReportsToTheNewClient() {
        login()
        // The fragment is restored in the recreated activity, and the callback visited afterwards
        // must still produce the Twitter session.
        sdk.loginActivity.recreate()
        visit(callbackUrl)
        assertEquals("42-tk", twitter.activeSession?.authToken?.token)
    }

    @Test
    fun logoutSignsOutOfTwitter() {
        // A Twitter session exists beforehand, and the guest login gives logout an SDK session to
        // end.
        twitter.activeSession = TwitterSession(TwitterAuthToken("1-t", "s"))
        sdk.loginGuest()
        val answers = mutableListOf<Boolean>()
        LogoutHandler(sdk.activity().get(), AccountBinder()).logout({ answers += it }, false)
        sdk.await { answers.isNotEmpty() }
        assertNull(twitter.activeSession)
    }
}
