package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError

/** The SDK server's error codes and the SDK errors they stand for. */
enum class TokenErrorReason(val value: String, val error: MSDKError) {
    INVALID_GRANT("invalid_grant", LoginError.ACCESS_TOKEN_INVALID_GRANT),
    ERROR_TOKEN("error_token", LoginError.INVALID_TOKEN),
    INVALID_CLIENT("invalid_client", CommonError.INVALID_PARAMETERS);

    companion object {
        /** The error of a known code, with the code as its cause; null for other codes. */
        fun toError(value: String?): MSDKError? =
            entries.firstOrNull { it.value == value }?.error?.withCauseMessage(value)
    }
}
