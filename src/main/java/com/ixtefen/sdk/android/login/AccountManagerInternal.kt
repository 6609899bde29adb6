package com.ixtefen.sdk.android.login

import com.google.gson.Gson
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.security.CryptoSharedPreference

/** The token of the active session, or null when no one is logged in. */
fun getActiveToken(): AuthToken? = AccountManagerInternal.activeSession?.token

/**
 * The active session and the last login token, kept as Gson JSON in CryptoSharedPreference and read
 * back from there at each use (tokens of older versions through updateFromV4Cache).
 */
internal object AccountManagerInternal {
    internal const val FILE_NAME = "msdk_login"
    internal const val KEY_ACTIVE_SESSION = "active_session"
    internal const val KEY_LAST_LOGIN_TOKEN = "last_login_token"
    private val gson = Gson()

    private val prefs
        get() = CryptoSharedPreference(MSDK.application, FILE_NAME).getSharedPreferences()

    val activeSession: LoginSession?
        get() = read(KEY_ACTIVE_SESSION)?.let(::LoginSession)

    val lastLoginToken: AuthToken?
        get() = read(KEY_LAST_LOGIN_TOKEN)

    /** A login's token becomes the active session and the last login token. */
    fun saveLoginSession(token: AuthToken) {
        val json = gson.toJson(token)
        prefs.edit().putString(KEY_ACTIVE_SESSION, json).putString(KEY_LAST_LOGIN_TOKEN, json).apply()
    }

    fun clearLoginSession() {
        prefs.edit().remove(KEY_ACTIVE_SESSION).remove(KEY_LAST_LOGIN_TOKEN).apply()
    }

    fun notifyLogoutSuccess() {
        Logger.i("logout success")
    }

    private fun read(key: String): AuthToken? =
        prefs.getString(key, null)?.takeIf { it.isNotEmpty() }?.let {
            runCatching { gson.fromJson(it, AuthToken::class.java) }.getOrNull()?.updateFromV4Cache()
        }
}
