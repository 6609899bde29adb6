/*
 * Unit-tests the Play Games task listeners, which resume a suspended coroutine with a Result.
 * resume suspends a coroutine in suspendCancellableCoroutine, builds the listener around its
 * continuation, completes the listener with a ready Task and returns what the coroutine got. Each
 * listener is checked with a successful task, a negative result, a failed task, and a cancellation
 * before completion.
 */
package com.ixtefen.sdk.android.login.pgs

import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.games.RecallAccess
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayGamesListenersTest {
    private val error = Exception("play games down")
    /**
     * Tasks.forResult and Tasks.forException make tasks that are already complete, so onComplete
     * can read them at once.
     */
    private val auth = Tasks.forResult<Any>(AuthenticationResult(true))
    private val noAuth = Tasks.forResult<Any>(AuthenticationResult(false))
    private val failed = Tasks.forException<Any>(error)

    /**
     * What the listener resumes a waiting coroutine with once task completes; null when it was
     * cancelled first (then a listener that resumed it anyway throws on a second completion).
     */
    private fun resume(
        task: Task<Any>, cancel: Boolean = false,
        listener: (CancellableContinuation<Result<String>>) -> OnCompleteListener<Any>,
    ): Result<String>? = runBlocking {
        // UNDISPATCHED runs the suspendCancellableCoroutine block before async returns, so `l` is
        // set before it is used.
        lateinit var l: OnCompleteListener<Any>
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { suspendCancellableCoroutine { l = listener(it) } }
        // After cancel, onComplete runs twice, so a listener that resumes the cancelled
        // continuation both times makes the test fail.
        if (cancel) waiting.cancel().also { l.onComplete(task) }
        l.onComplete(task)
        // A cancelled coroutine has no value, so the assert confirms that cancellation won.
        if (cancel) null.also { assertTrue(waiting.isCancelled) } else waiting.await()
    }

    /**
     * Reduces a failure to a pair of error code and cause message; on a success the cast throws.
     */
    private fun Result<String>?.failure() = (this as Result.Failure).error.let { it.code to it.cause?.message }

    @Test
    fun checkSignInStateListener() {
        assertEquals(Result.SUCCESS, resume(auth) { CheckSignInStateListener(it) })
        // A task that completed without authentication fails with UNKNOWN_ERROR and no cause,
        // while a failed task passes on its exception's message.
        assertEquals(CommonError.UNKNOWN_ERROR.code to null, resume(noAuth) { CheckSignInStateListener(it) }.failure())
        assertEquals(CommonError.UNKNOWN_ERROR.code to error.message, resume(failed) { CheckSignInStateListener(it) }.failure())
        assertEquals(null, resume(auth, cancel = true) { CheckSignInStateListener(it) })
    }

    @Test
    fun signInListener() {
        assertEquals(Result.SUCCESS, resume(auth) { SignInListener(it) })
        // SignInListener reports an unauthenticated result and a failed task the same way.
        val failedSignIn = LoginError.LOGIN_FAILED.code to "PGS SignIn Failed"
        assertEquals(failedSignIn, resume(noAuth) { SignInListener(it) }.failure())
        assertEquals(failedSignIn, resume(failed) { SignInListener(it) }.failure())
        assertEquals(null, resume(auth, cancel = true) { SignInListener(it) })
    }

    @Test
    fun getRecallSessionIdListener() {
        val session = Tasks.forResult<Any>(RecallAccess("session-1"))
        assertEquals("session-1", (resume(session) { GetRecallSessionIdListener(it) } as Result.Success).data)
        val invalid = LoginError.ACCESS_TOKEN_INVALID_GRANT.code
        // An empty recall session id counts as a failure, reported as ACCESS_TOKEN_INVALID_GRANT.
        assertEquals(invalid to "get RecallId failed", resume(Tasks.forResult(RecallAccess(""))) { GetRecallSessionIdListener(it) }.failure())
        assertEquals(invalid to error.message, resume(failed) { GetRecallSessionIdListener(it) }.failure())
        assertEquals(null, resume(session, cancel = true) { GetRecallSessionIdListener(it) })
    }
}
