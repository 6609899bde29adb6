package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.log.LogMetadataBuilder

/** The login's part of the log metadata: the platform of the active session. */
internal class LoginLogMetadataBuilder : LogMetadataBuilder {
    override fun build(): Map<String, Any?> = mapOf("login_platform" to getActiveToken()?.loginPlatform)
}
