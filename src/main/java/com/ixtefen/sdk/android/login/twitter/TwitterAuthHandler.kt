/*
 * Runs Twitter login for the shared third-party login flow. It gets a Twitter session through
 * TwitterAuthManager, then hands the token to the parent's exchangeToken with a lambda that calls
 * the Twitter exchange API. A failure in the Twitter step goes straight to the callback, with no
 * exchange.
 */
package com.ixtefen.sdk.android.login.twitter

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.twitter.api.TwitterLoginApi

/**
 * Handle the twitter related business logic.
 */
internal class TwitterAuthHandler(
  activity: Activity,
  activityResultCaller: ActivityResultCaller
) : ThirdPartyAuthHandler(activity) {

  /**
   * The manager is created with the handler, so its result launcher is registered here. AndroidX
   * requires that registration to happen before the caller is started.
   */
  private val twitterAuthManager = TwitterAuthManager(activity, activityResultCaller)
  override val platformType: Int = 11

  override suspend fun unAuthorize(): Boolean = TwitterUnAuthHandler().unAuthorize()

  override fun authorize(loginParams: LoginParams) {

    twitterAuthManager.login { result ->
      when (result) {
        is Result.Success -> {
          val token: String = result.data.authToken.token
          // The secret is captured here and used only inside the exchange lambda, because
          // exchangeToken supplies just the token, grant and scenario.
          val secret: String = result.data.authToken.secret
          Logger.d("Twitter token received")
          exchangeToken(token) { twitterToken, grant, scenario ->
            TwitterLoginApi.exchangeTwitterToken(twitterToken, grant, scenario.value, secret)
          }
        }
        is Result.Failure -> {
          callback?.onResult(result)
        }
      }
    }

  }

  /**
   * The manager restores its state before the parent's restore logic runs.
   */
  override fun onRestoreSavedInstanceState() {
    twitterAuthManager.onRestoreSavedInstanceState()
    super.onRestoreSavedInstanceState()
  }
}
