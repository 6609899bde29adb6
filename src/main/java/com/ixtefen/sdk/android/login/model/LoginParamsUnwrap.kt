package com.ixtefen.sdk.android.login.model

/** The params a login was asked for. Nothing wraps them in this SDK, so they are these params. */
fun LoginParams.unwrap(): LoginParams = this
