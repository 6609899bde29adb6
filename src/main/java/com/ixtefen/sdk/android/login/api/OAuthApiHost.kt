package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.http.ApiHost
import com.ixtefen.sdk.android.utils.MetaDataProvider

/** The SDK server's OAuth calls: the base URL of the settings, read at each call. */
class OAuthApiHost : ApiHost {
    override fun baseUrl(): String = MetaDataProvider.serverUrl
}
