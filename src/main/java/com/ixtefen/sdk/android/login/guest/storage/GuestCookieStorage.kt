/*
 * Stores cookies for the SDK's HTTP client and hands them back. saveFromResponse merges cookies
 * from guest login responses into a string set in encrypted shared preferences. loadForRequest
 * reads them back and returns those that match the URL and have not expired. Both go through load,
 * which parses the stored strings against the request URL.
 */
package com.ixtefen.sdk.android.login.guest.storage

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.http.CookieStorage
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.security.CryptoSharedPreference
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Keeps the cookies the server sets on guest login (the guest cookie) in CryptoSharedPreference and
 * sends them back where they match.
 */
internal class GuestCookieStorage : CookieStorage {
    /**
     * A getter, so each access builds a new CryptoSharedPreference on MSDK.application.
     */
    private val prefs
        get() = CryptoSharedPreference(MSDK.application, FILE_NAME).getSharedPreferences()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Only responses to the guest login path are kept, and an empty cookie list leaves the
        // store as it was.
        if (url.encodedPath != LoginApi.GUEST_LOGIN_PATH || cookies.isEmpty()) return
        // A new cookie replaces a stored one of the same name. For example, stored {a, b} and a
        // response with {b'} gives {a, b'}.
        val kept = load(url).filter { old -> cookies.none { it.name == old.name } } + cookies
        prefs.edit().putStringSet(KEY_COOKIES, kept.map { it.toString() }.toSet()).apply()
    }

    /**
     * Expired cookies stay stored but are not sent.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        load(url).filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }

    /**
     * With no stored set this gives an empty list. Strings that Cookie.parse rejects for this URL
     * are skipped.
     */
    private fun load(url: HttpUrl): List<Cookie> =
        prefs.getStringSet(KEY_COOKIES, null).orEmpty().mapNotNull { Cookie.parse(url, it) }

    private companion object {
        const val FILE_NAME = "msdk_guest_cookie"
        const val KEY_COOKIES = "cookies"
    }
}
