package com.ixtefen.sdk.android.login.model

/** A login session: the token it holds. */
class LoginSession(var token: AuthToken?)
