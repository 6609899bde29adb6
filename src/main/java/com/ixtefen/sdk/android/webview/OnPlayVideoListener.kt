package com.ixtefen.sdk.android.webview

/** Told when a page's video enters (true) or leaves (false) full screen. */
fun interface OnPlayVideoListener {
    fun onPlayVideo(isFullScreen: Boolean)
}
