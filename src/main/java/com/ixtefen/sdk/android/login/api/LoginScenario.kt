package com.ixtefen.sdk.android.login.api

/** Why a platform token is exchanged, as the server names it. */
enum class LoginScenario(val value: String) {
    LOGIN("login"),
}
