package com.ixtefen.sdk.android.login.garena.model

import com.ixtefen.sdk.android.login.model.LoginParams

/** A login on the e-mail page (platform type 13) with the page's title; null gives the LOGIN title. */
class EmailLoginParams(val webTitle: EmailLoginWebTitle? = null) : LoginParams(13)

/** The titles of the e-mail page; value is what the page is sent as its content. */
enum class EmailLoginWebTitle(val value: String) {
    LOGIN("login"),
}
