package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType

object LoginConstants {
    /** Where the web login sends the browser back; the SDK login activity answers it (manifest). */
    const val REDIRECT_URL = "ixtefensdk://auth"

    /** The SDK server's web login page. */
    val WEB_AUTH_URL: String
        get() = ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl() + "/oauth/login"
}
