/*
 * Turns a Play Games sign-in Task into the result of a suspended coroutine, resuming it with
 * success only when the task succeeded and its result is authenticated.
 */
package com.ixtefen.sdk.android.login.pgs

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SignInListener<TResult>(
    private val continuation: CancellableContinuation<Result<String>>
) : OnCompleteListener<TResult> {
    override fun onComplete(task: Task<TResult>) {
        if (task.isSuccessful && (task.result as AuthenticationResult).isAuthenticated) {
            Result.SUCCESS
        }else{
            // The failure uses a fixed message and drops the task's exception, and resuming is
            // skipped if the coroutine is no longer active.
            Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage("PGS SignIn Failed"))
        }.let {
            if (continuation.isActive) {
                continuation.resume(it)
            }
        }
    }
}
