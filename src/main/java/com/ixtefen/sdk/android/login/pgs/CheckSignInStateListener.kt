/*
 * Turns a Play Games authentication-check Task into the result of a suspended coroutine. It
 * resumes with success only when the task succeeded and reports an authenticated user; otherwise
 * it resumes with an unknown-error failure that carries the task's exception.
 */
package com.ixtefen.sdk.android.login.pgs

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.model.CommonError
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class CheckSignInStateListener<TResult>(
    private val continuation: CancellableContinuation<Result<String>>
) : OnCompleteListener<TResult> {
    override fun onComplete(task: Task<TResult>) {
        if (task.isSuccessful && (task.result as AuthenticationResult).isAuthenticated) {
            Result.SUCCESS
        }else{
            Result.Failure(CommonError.UNKNOWN_ERROR.withCause(task.exception))
        }.let {
            // Resuming is skipped when the coroutine was already cancelled or completed.
            if (continuation.isActive) {
                continuation.resume(it)
            }
        }
    }
}
