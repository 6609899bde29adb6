package com.ixtefen.sdk.android

import android.app.Application
import android.content.Context
import androidx.startup.Initializer

/**
 * The SDK's application and its settings, set by MSDKInitializer at start.
 */
object MSDK {
    lateinit var application: Application
        internal set

    val configs = MSDKConfigs()
}

class MSDKConfigs {
    /** Shows the rationale dialog before a permission request that has a rationale string. */
    var enablePermissionRationaleDialog: Boolean = false
}

/**
 * Runs at start through androidx.startup's InitializationProvider (see the manifest).
 */
class MSDKInitializer : Initializer<MSDK> {
    override fun create(context: Context): MSDK =
        MSDK.apply { application = context.applicationContext as Application }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
