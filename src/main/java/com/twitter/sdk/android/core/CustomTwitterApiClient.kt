/*
 * Builds a Twitter API client for a session. The secondary constructor takes the shared HTTP
 * client, adapts it to the session and auth config, and passes it to the private constructor,
 * which rebuilds it with CertificatePinner.DEFAULT before handing it to TwitterApiClient.
 */
package com.twitter.sdk.android.core

import com.ixtefen.sdk.android.http.HttpClientManager
import com.ixtefen.sdk.android.share.twitter.api.TwitterExtensionService
import com.twitter.sdk.android.core.internal.TwitterApi
import com.twitter.sdk.android.core.internal.network.OkHttpClientHelper
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

internal class CustomTwitterApiClient private constructor(
    client: OkHttpClient,
    twitterApi: TwitterApi
) : TwitterApiClient(
    client.newBuilder()
        .certificatePinner(CertificatePinner.DEFAULT)
        .build(),
    twitterApi) {

    constructor(session: TwitterSession) : this(
        OkHttpClientHelper.getCustomOkHttpClient(
            HttpClientManager.sharedClient(),
            session,
            TwitterCore.getInstance().authConfig
        ),
        TwitterApi()
    )

    /**
     * Each read calls getService, so callers get the extension interface backed by the session's
     * OkHttp client.
     */
    val extensionService: TwitterExtensionService
        get() = getService(TwitterExtensionService::class.java)
}
