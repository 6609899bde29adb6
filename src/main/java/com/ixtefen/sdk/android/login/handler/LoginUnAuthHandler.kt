package com.ixtefen.sdk.android.login.handler

/** Signs out of one platform; true when it did. */
interface LoginUnAuthHandler {
    suspend fun unAuthorize(): Boolean
}
