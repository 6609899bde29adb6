package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.logging.gop.LogParametersProvider

/** The login's log parameters: the account of the active session. */
internal object LoginLogParametersProviderImpl : LogParametersProvider {
    override fun getParameters(): Map<String, Any?> = mapOf("open_id" to getActiveToken()?.openId)
}
