/*
 * Signs the user out of Google sign-in as a suspending call that returns true on success. The
 * client can be passed in directly, or built from an activity, in which case a failed build leaves
 * it null.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class GoogleUnAuthHandler(private val googleSignInClient: GoogleSignInClient?) :
    LoginUnAuthHandler {

    constructor(activity: Activity) : this(
        GoogleSignInClientBuilder(activity).build().let {
            // A failed build gives null rather than an error, so the sign-out below then reports
            // success.
            if (it is Result.Success<GoogleSignInClient>) it.data else null
        })

    // Signs out of Google; without a client there is nothing to sign out of, so it succeeds at once.
    override suspend fun unAuthorize(): Boolean = suspendCancellableCoroutine { continuation ->
        if (googleSignInClient != null) {
            googleSignInClient.signOut()
                .addOnSuccessListener {
                    // The isActive check keeps a late listener from resuming a continuation that
                    // was cancelled or already resumed.
                    if (continuation.isActive) continuation.resume(true)
                }
                .addOnCanceledListener {
                    // Cancellation and failure both give false, so the caller cannot tell them
                    // apart.
                    if (continuation.isActive) continuation.resume(false)
                }
                .addOnFailureListener {
                    if (continuation.isActive) continuation.resume(false)
                }
        } else {
            if (continuation.isActive) continuation.resume(true)
        }
    }
}
