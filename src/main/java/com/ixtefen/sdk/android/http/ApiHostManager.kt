package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.utils.MetaDataProvider
import java.util.concurrent.ConcurrentHashMap

enum class ApiHostType { OAUTH }

/** A server the SDK calls; baseUrl() has no trailing slash. */
interface ApiHost {
    fun baseUrl(): String
}

/**
 * Hosts by type. A type with no host added goes to the SDK server of the settings.
 */
object ApiHostManager {
    private val hosts = ConcurrentHashMap<ApiHostType, ApiHost>()
    private val defaultHost = object : ApiHost {
        override fun baseUrl() = MetaDataProvider.serverUrl
    }

    fun addHost(type: ApiHostType, host: ApiHost) {
        hosts[type] = host
    }

    fun getHost(type: ApiHostType): ApiHost = hosts[type] ?: defaultHost
}
