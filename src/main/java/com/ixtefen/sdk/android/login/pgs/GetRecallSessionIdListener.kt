/*
 * Turns a Play Games recall-access Task into the result of a suspended coroutine, resuming it with
 * the recall session id or with an invalid-grant failure.
 */
package com.ixtefen.sdk.android.login.pgs

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.google.android.gms.games.RecallAccess
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetRecallSessionIdListener<TResult>(
    private val continuation: CancellableContinuation<Result<String>>
) : OnCompleteListener<TResult> {
    override fun onComplete(task: Task<TResult>) {
        (if (task.isSuccessful) {
            val sessionId = (task.result as RecallAccess).sessionId
            // An empty session id counts as a failure just like an unsuccessful task: both become
            // null and fall through to the elvis branch.
            if(sessionId.isNotEmpty()) {
                Result.Success(sessionId)
            }else{
                null
            }
        }else{
            // The failure uses the task's exception message, or a fixed text when there is none,
            // for example when a successful task returns an empty id.
            null
        }?:Result.Failure(LoginError.ACCESS_TOKEN_INVALID_GRANT.withCauseMessage(
            task.exception?.localizedMessage?:"get RecallId failed")))
            .let {
            if (continuation.isActive) {
                continuation.resume(it)
            }
        }
    }
}
