package com.ixtefen.sdk.android.model

/**
 * An SDK error: a code for the game and a message. The named errors are in CommonError,
 * PlatformError and LoginError; withCause/withCauseMessage give a copy with a cause.
 */
open class MSDKError @JvmOverloads constructor(
    val code: Int,
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause) {
    override fun toString() = "MSDKError(code=$code, message=$message, cause=${cause?.message})"
}

object CommonError {
    @JvmField val UNKNOWN_ERROR = MSDKError(1, "unknown error")
    @JvmField val INVALID_PARAMETERS = MSDKError(2, "invalid parameters")
    @JvmField val NETWORK_EXCEPTION = MSDKError(3, "network exception")
    @JvmField val SERVER_ERROR = MSDKError(4, "server error")
    @JvmField val USER_CANCELLED = MSDKError(5, "user cancelled")
    @JvmField val UNSUPPORTED_OPERATION = MSDKError(6, "unsupported operation")
    @JvmField val JAVASCRIPT_ERROR = MSDKError(7, "javascript error")
}

object PlatformError {
    @JvmField val CANNOT_START_ACTIVITY = MSDKError(101, "cannot start activity")
}
