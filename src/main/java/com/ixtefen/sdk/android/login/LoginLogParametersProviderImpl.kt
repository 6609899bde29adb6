package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.logging.gop.LogParametersProvider

/** The login's log parameters. */
internal object LoginLogParametersProviderImpl : LogParametersProvider
