package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.log.LogMetadataBuilder

/** The login's part of the log metadata. */
internal class LoginLogMetadataBuilder : LogMetadataBuilder
