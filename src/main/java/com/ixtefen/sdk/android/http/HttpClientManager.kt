package com.ixtefen.sdk.android.http

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import java.util.concurrent.CopyOnWriteArrayList

/** A store of the server's cookies; every added one is part of the shared client's cookie jar. */
interface CookieStorage : CookieJar

object HttpClientManager {
    private val cookieStorages = CopyOnWriteArrayList<CookieStorage>()

    fun addCookieStorage(storage: CookieStorage) {
        cookieStorages += storage
    }

    /** The one client of the SDK: each storage sees every response's cookies and adds its own. */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) =
                cookieStorages.forEach { it.saveFromResponse(url, cookies) }

            override fun loadForRequest(url: HttpUrl): List<Cookie> =
                cookieStorages.flatMap { it.loadForRequest(url) }
        }).build()
    }
}
