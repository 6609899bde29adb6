/*
 * Signs a user in with Google and trades the Google ID token for the SDK's own token through
 * GoogleLoginApi. Google sign-in is tried first: a still-valid cached account is reused, and
 * otherwise the sign-in intent is launched. The outcome comes back in onActivityResult. When no
 * GoogleSignInClient can be built, authorize and unAuthorize both go to a web-based Google handler
 * instead. All outcomes reach the caller through the inherited callback.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.google.api.GoogleLoginApi
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

internal class GoogleAuthHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) :
    ThirdPartyAuthHandler(activity), ActivityResultCallback<ActivityResult> {

    /**
     * Built once, at construction. It holds a Failure when the Play services check fails, and
     * every method branches on that.
     */
    private val googleSignInClient = GoogleSignInClientBuilder(activity).build()

    /**
     * Lazy, so the web handler is only created when the client could not be built.
     */
    private val webAuthHandler: GoogleWebAuthHandler by lazy { GoogleWebAuthHandler(activity) }

    override val platformType: Int = 8

    /**
     * Registration runs in the constructor, so this handler must be created before the caller is
     * started, as the Activity Result API requires.
     */
    private val activityResultLauncher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        this
    )

    override fun authorize(loginParams: LoginParams) {
        if (googleSignInClient is Result.Failure) {
            // The current callback is copied over so that web results reach the same listener.
            webAuthHandler.callback = callback
            webAuthHandler.authorize(loginParams)
            return
        }
        // google login sdk is available
        val account = GoogleSignIn.getLastSignedInAccount(activity)?.takeIf {
            !it.isExpired
        }
        val signedInToken = account?.idToken
        if (signedInToken != null) {
            Logger.d("already login")
            exchangeToken(signedInToken, this::exchangeToken)
        } else if (account != null) {
            // A live account without an ID token is only logged, and the code falls through to the
            // sign-in page.
            Logger.d("got token failed")
        }

        if (signedInToken != null) {
            return
        }
        Logger.d("starting google sign in page")

        // This cast holds because the Failure case returned at the top. On success, the result
        // arrives later in onActivityResult.
        val launchResult = launchSafely(
            activityResultLauncher,
            (googleSignInClient as Result.Success<GoogleSignInClient>).data.signInIntent
        )
        if (launchResult is Result.Failure) {
            callback?.onResult(launchResult)
        }
    }

    override suspend fun unAuthorize(): Boolean {
        return if (googleSignInClient is Result.Failure) {
            webAuthHandler.unAuthorize()
        } else {
            GoogleUnAuthHandler((googleSignInClient as Result.Success<GoogleSignInClient>).data).unAuthorize()
        }
    }

    /**
     * Any result code other than RESULT_OK counts as a user cancel, whatever the real reason was.
     */
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            callback?.onResult(
                Result.Failure(
                    CommonError.USER_CANCELLED.withCauseMessage(null)
                )
            )
            return
        }
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            // getResult throws ApiException when sign-in failed. That exception is handled below.
            val account = task.getResult(ApiException::class.java)
            if (account == null) {
                Logger.d("google account is null")
                callback?.onResult(
                    Result.Failure(
                        LoginError.INVALID_TOKEN.withCauseMessage("google account is null")
                    )
                )
                return
            }
            if (account.isExpired) {
                Logger.d("google account is expired")
                callback?.onResult(Result.Failure(LoginError.ACCESS_TOKEN_EXPIRED.withCauseMessage("google account is expired")))
                return
            }
            Logger.d("Google login success")
            exchangeToken(account.idToken, this::exchangeToken)
        } catch (e: ApiException) {
            val statusCode = e.statusCode
            Logger.w("signInResult:failed code=$statusCode")
            // Only SIGN_IN_CANCELLED maps to USER_CANCELLED. Every other status code becomes
            // INVALID_PARAMETERS, with the exception attached as its cause.
            if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
            } else {
                // failure
                callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCause(e)))
            }
        }
    }

    /**
     * Passed by reference into the inherited exchangeToken. It forwards the token, the grant flag
     * and the scenario's value to GoogleLoginApi.
     */
    suspend fun exchangeToken(
        userToken: String,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {
        return GoogleLoginApi.exchangeGoogleToken(userToken, grant, scenario.value)
    }
}
