package com.ixtefen.sdk.android.utils

import android.content.pm.PackageManager
import android.os.Bundle
import com.ixtefen.sdk.android.MSDK

/**
 * The SDK's settings, read from the app manifest's meta-data on each call.
 */
object MetaDataProvider {
    const val KEY_APP_ID = "com.ixtefen.sdk.android.APP_ID"
    const val KEY_APP_KEY = "com.ixtefen.sdk.android.APP_KEY"
    const val KEY_CHANNEL_SOURCE = "com.ixtefen.sdk.android.CHANNEL_SOURCE"
    const val KEY_GOOGLE_CLIENT_ID = "com.ixtefen.sdk.android.GOOGLE_CLIENT_ID"
    const val KEY_PLAY_GAMES_APP_ID = "com.google.android.gms.games.APP_ID"
    const val KEY_PLAY_GAMES_CLIENT_ID = "com.ixtefen.sdk.android.PLAY_GAMES_CLIENT_ID"
    const val KEY_TWITTER_CONSUMER_KEY = "com.ixtefen.sdk.android.TWITTER_CONSUMER_KEY"
    const val KEY_TWITTER_CONSUMER_SECRET = "com.ixtefen.sdk.android.TWITTER_CONSUMER_SECRET"
    const val KEY_SERVER_URL = "com.ixtefen.sdk.android.SERVER_URL"

    private val metaData: Bundle
        get() = MSDK.application.let {
            it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData
        } ?: Bundle.EMPTY

    /** aapt stores a number-like value as a number, so each value is read back as text. */
    private fun read(key: String): String = metaData.get(key)?.toString().orEmpty()

    val appId: String get() = read(KEY_APP_ID)

    val channelSource: Int get() = read(KEY_CHANNEL_SOURCE).toIntOrNull() ?: 0

    /** A missing key is an error when it is required, else empty. */
    fun getAppKey(required: Boolean): String =
        read(KEY_APP_KEY).also { check(!required || it.isNotEmpty()) { "$KEY_APP_KEY is missing" } }

    val googleClientId: String get() = read(KEY_GOOGLE_CLIENT_ID)

    fun hasGooglePlayGameAppId(): Boolean = read(KEY_PLAY_GAMES_APP_ID).isNotEmpty()

    fun getGooglePlayGamesClientId(): String = read(KEY_PLAY_GAMES_CLIENT_ID)

    val twitterConsumerKey: String get() = read(KEY_TWITTER_CONSUMER_KEY)

    val twitterConsumerSecret: String get() = read(KEY_TWITTER_CONSUMER_SECRET)

    /** The SDK server's base URL, without a trailing slash. */
    val serverUrl: String get() = read(KEY_SERVER_URL).trimEnd('/')
}
