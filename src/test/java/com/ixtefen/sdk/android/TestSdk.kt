package com.ixtefen.sdk.android

import android.app.Activity
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.ixtefen.sdk.android.login.LoginActivity
import com.ixtefen.sdk.android.login.LoginManager
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.utils.MetaDataProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sdkserver.SdkServer

/**
 * The SDK tests' shared set-up, a JUnit rule: `@get:Rule val sdk = TestSdk()`. Before each test it
 * starts the app as the system does and a server stand-in, and points the SDK's setting at it.
 */
class TestSdk : ExternalResource() {
    /** The server stand-in the SDK's server setting points at. */
    lateinit var server: SdkServer
    /** The SDK login activity the last startLogin opened (a web login hands it the redirect). */
    lateinit var loginActivity: ActivityController<LoginActivity>
    /** The answers LoginManager's callbacks got in this test, in order. */
    val results = mutableListOf<Result<AuthToken>>()
    private val servers = mutableListOf<SdkServer>()

    override fun before() {
        startApp()
        server = startServer(MetaDataProvider.getAppKey(true))
    }

    override fun after() = servers.forEach { it.close() }

    companion object {
        /** Runs androidx.startup's InitializationProvider (the manifest's initializers) as a new process does. */
        @JvmStatic
        fun startApp() {
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        }
    }

    /** Starts a server stand-in that knows this app by appKey and points the server setting at it. */
    fun startServer(appKey: String): SdkServer = SdkServer.start(MetaDataProvider.appId, appKey).also {
        servers += it
        setting(MetaDataProvider.KEY_SERVER_URL, it.baseUrl())
    }

    /** Sets one of the SDK's settings (the app's meta-data), as the host's part. */
    fun setting(key: String, value: String?) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo.metaData.putString(key, value)
    }

    /** A resumed plain activity, as the game's. */
    fun activity(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()

    /** Calls LoginManager.login from activity and creates the SDK login activity it opens; the answer goes to results. */
    fun startLogin(activity: Activity, platformType: Int) {
        LoginManager.login(activity, platformType) { results += it }
        loginActivity = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    /** startLogin from a new activity, then waits for the answer. */
    fun login(platformType: Int = 4): Result<AuthToken> {
        val count = results.size
        startLogin(activity().get(), platformType)
        await { results.size > count }
        return results.last()
    }

    /** A guest login's token. */
    fun loginGuest(): AuthToken = (login(4) as Result.Success).data

    /** Runs the main looper until done() holds (other threads may be at work), at most 10 s. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
