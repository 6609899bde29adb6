package com.ixtefen.sdk.android.login.model

/** What a login is asked for: the platform type. */
open class LoginParams(val platformType: Int)
