package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.login.google.GoogleUnAuthHandler
import com.ixtefen.sdk.android.login.twitter.TwitterUnAuthHandler

/** The sign-out handlers of the platforms that have one. */
internal object LoginHandlersFactory {
    /** By platform type; each platform module adds its own here (Google 8, Twitter 11). */
    private val unAuthHandlers: Map<Int, (Activity) -> LoginUnAuthHandler> = mapOf(
        8 to { activity: Activity -> GoogleUnAuthHandler(activity) },
        11 to { _ -> TwitterUnAuthHandler() },
    )

    fun getUnAuthHandler(activity: Activity, platformType: Int): LoginUnAuthHandler? =
        unAuthHandlers[platformType]?.invoke(activity)

    fun getUnAuthHandlers(activity: Activity): List<LoginUnAuthHandler> =
        unAuthHandlers.values.map { it(activity) }
}
