/*
 * Writes to logcat under the single tag MSDK; a null message is logged as an empty string.
 */
package com.ixtefen.sdk.android.log

import android.util.Log

object Logger {
    private const val TAG = "MSDK"

    fun d(message: String?) { Log.d(TAG, message.orEmpty()) }
    fun i(message: String?) { Log.i(TAG, message.orEmpty()) }
    fun w(message: String?) { Log.w(TAG, message.orEmpty()) }
    fun e(message: String?) { Log.e(TAG, message.orEmpty()) }
    /**
     * Passes the throwable as well, so its stack trace is logged; its message, or an empty one, is
     * the text.
     */
    fun e(throwable: Throwable) { Log.e(TAG, throwable.message.orEmpty(), throwable) }
}
