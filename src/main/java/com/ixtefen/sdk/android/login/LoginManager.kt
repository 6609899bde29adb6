/*
 * Runs each login as a numbered request. The callback is stored under a new id, and the id travels
 * to LoginActivity in the intent. The activity's answer then finds the callback by that id.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.Intent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.PlatformError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The game's entry to login. */
object LoginManager {
    internal const val EXTRA_PLATFORM_TYPE = "platform_type"
    internal const val EXTRA_REQUEST_ID = "request_id"
    /**
     * Holds pending callbacks by request id; an entry lives from login until its first answer.
     */
    private val callbacks = ConcurrentHashMap<Int, Callback<AuthToken>>()
    /**
     * The first id is 1 because incrementAndGet increments first. LoginActivity reads a missing id
     * as 0, which never matches a stored one.
     */
    private val requestIds = AtomicInteger()

    /**
     * Logs in on the platform type in the SDK login activity; a token becomes the active session
     * before the callback gets it.
     */
    @JvmStatic
    fun login(activity: Activity, platformType: Int, callback: Callback<AuthToken>) {
        val requestId = requestIds.incrementAndGet()
        callbacks[requestId] = callback
        try {
            activity.startActivity(
                Intent(activity, LoginActivity::class.java)
                    .putExtra(EXTRA_PLATFORM_TYPE, platformType)
                    .putExtra(EXTRA_REQUEST_ID, requestId)
            )
        } catch (e: Exception) {
            // A failed start answers at once, so the callback is not left pending.
            answer(requestId, Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCause(e)))
        }
    }

    internal fun answer(requestId: Int, result: Result<AuthToken>) {
        // remove makes each answer one-shot. LoginActivity answers both from its handler and from
        // onDestroy, and only the first of these reaches the callback.
        callbacks.remove(requestId)?.onResult(result)
    }
}
