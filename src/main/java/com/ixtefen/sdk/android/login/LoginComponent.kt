package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.startup.Initializer
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler

/**
 * A login platform module. androidx.startup creates it from its meta-data line in the manifest
 * (after the login core); create registers it for its platform types, and the SDK login activity
 * asks it for the handler of a login.
 */
abstract class LoginComponent : Initializer<PlatformComponent>, PlatformComponent {

    /** Built in the login activity's onCreate, before it starts (result launchers are registered then). */
    abstract fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler

    override fun create(context: Context): PlatformComponent = apply { PlatformComponentManager.register(this) }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(LoginCoreInitializer::class.java)
}
