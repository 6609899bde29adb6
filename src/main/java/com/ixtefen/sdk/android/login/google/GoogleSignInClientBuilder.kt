/*
 * Creates a Google sign-in client that asks for an ID token for the app's configured Google client
 * id, plus the user's email. If the Play services state check fails, it returns that error as a
 * Failure, and callers fall back on that result.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

internal class GoogleSignInClientBuilder(private val activity: Activity) {
    fun build(): Result<GoogleSignInClient> {
        val state = GooglePlayServiceChecker.getServiceState()
        // The error is logged and passed on unchanged, so callers can tell why no client exists.
        if (state is Result.Failure) {
            Logger.w(state.error.localizedMessage)
            return Result.Failure(state.error)
        }
        val options =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(MetaDataProvider.googleClientId).requestEmail().build()
        return Result.Success(GoogleSignIn.getClient(activity, options))
    }
}
