/*
 * Wraps the Twitter SDK's custom auth client and turns its callbacks into this SDK's Result type.
 * The class registers itself as the activity-result callback for a launcher that it hands to the
 * auth client. SSO results therefore come back through onActivityResult and are forwarded to the
 * client, which then calls the success or failure callback created in login. Because registration
 * happens in a property initializer, the object must be constructed while the caller still allows
 * registering for results.
 */
package com.ixtefen.sdk.android.login.twitter

import android.app.Activity
import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.CustomTwitterAuthClient

import java.util.Locale

internal class TwitterAuthManager(
  private val activity: Activity,

  /**
   * Caller used to register for the SSO auth activity result.
   * */
  activityResultCaller: ActivityResultCaller
) :
  ActivityResultCallback<ActivityResult> {

  private val ssoAuthLauncher: ActivityResultLauncher<Intent> =
    activityResultCaller.registerForActivityResult(
      ActivityResultContracts.StartActivityForResult(), this
    )
  private val authClient: CustomTwitterAuthClient = CustomTwitterAuthClient(ssoAuthLauncher)

  fun login(callback: Callback<TwitterSession>) {
    Logger.d("Start twitter login")
    authClient.authorize(activity, object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
      override fun success(result: com.twitter.sdk.android.core.Result<TwitterSession>) {
        callback.onResult(Result.Success(result.data))
      }

      override fun failure(exception: TwitterException) {
        fail(exception, callback)
      }
    })
  }

  /**
   * Failures are classified only by message text. A message containing "canceled" in any letter
   * case, such as "Authorization Canceled", becomes USER_CANCELLED with no cause. Anything else
   * becomes LOGIN_FAILED carrying the message, and a null message counts as empty.
   */
  private fun fail(exception: TwitterException, callback: Callback<TwitterSession>) {
    val exceptionMessage = exception.message ?: ""
    Logger.d(exceptionMessage)
    if (exceptionMessage.lowercase(Locale.ROOT).contains(RESULT_USER_CANCELLED)) {
      val e = CommonError.USER_CANCELLED.withCauseMessage(cause = null)
      callback.onResult(Result.Failure(e))
    } else {
      val e = LoginError.LOGIN_FAILED.withCauseMessage(cause = exceptionMessage)
      callback.onResult(Result.Failure(e))
    }
  }

  /**
   * Reads whatever session the Twitter SDK's session manager holds right now, without starting a
   * login.
   */
  fun getActiveSession() = TwitterCore.getInstance().sessionManager.activeSession

  /**
   * Every launcher result is passed to the auth client, which decides which login callback to
   * fire.
   */
  override fun onActivityResult(result: ActivityResult) {
    authClient.onActivityResult(result)
  }

  /**
   * Lets the auth client restore its own login state against the activity after recreation.
   */
  fun onRestoreSavedInstanceState() {
    authClient.onRestoreSavedInstanceState(activity)
  }

  companion object {
    private const val RESULT_USER_CANCELLED = "canceled"
  }
}
