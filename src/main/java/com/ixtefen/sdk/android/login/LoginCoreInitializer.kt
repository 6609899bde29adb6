/*
 * Registers the login module as a platform component at app startup and hooks its pieces into
 * SDK-wide registries: security APIs, log metadata, log parameters, the OAuth API host and a guest
 * cookie store. It then defers to the base component's create. Any auth handler it builds is a
 * guest handler.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.HttpClientManager
import com.ixtefen.sdk.android.http.SecurityApiRegistry
import com.ixtefen.sdk.android.log.LogMetadataFactory
import com.ixtefen.sdk.android.logging.gop.GopLogger
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.OAuthApiHost
import com.ixtefen.sdk.android.login.guest.GuestAuthHandler
import com.ixtefen.sdk.android.login.guest.storage.GuestCookieStorage
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler

/**
 * Initializer for Login platform component core setup.
 * This class is dedicated to setting up the core components of the Login module,
 * like registering APIs, log metadata, and log parameters provider.
 */
class LoginCoreInitializer : LoginComponent() {
    /**
     * The platform types this component declares, here only the value 4.
     */
    override val supportPlatformTypes: IntArray = intArrayOf(4)

    /**
     * androidx.startup runs MSDKInitializer before this create, so the SDK core initializer has
     * finished before the registrations below.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(MSDKInitializer::class.java)

    override fun create(context: Context): PlatformComponent {
        PlatformComponentManager.register(this)

        SecurityApiRegistry.register(LoginApi.securityApis())
        LogMetadataFactory.addBuilder(LoginLogMetadataBuilder())
        GopLogger.setParametersProvider(LoginLogParametersProviderImpl)
        ApiHostManager.addHost(ApiHostType.OAUTH, OAuthApiHost())
        HttpClientManager.addCookieStorage(GuestCookieStorage())

        // The base setup runs last, after all the hooks above are registered.
        return super.create(context)
    }

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler {
        // platformType and activityResultCaller are ignored, and every call returns a new guest
        // handler for the activity.
        return GuestAuthHandler(activity)
    }
}
