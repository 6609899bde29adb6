/*
 * Shares content to Twitter either by handing it to the Twitter app or by showing an in-app dialog
 * that posts through the Twitter API. share picks the route: when AppManager.isInstalled(11) is
 * true it runs startTwitter; otherwise it makes sure a login session exists and then opens
 * ShareDialog. The dialog calls back through shareDialogCallback to load the user's profile, count
 * remaining characters and post, and those calls share the lazily built twitterApiClient.
 * Subclasses supply startTwitter, buildShareDialogParams and uploadTweet, and a callback must be
 * set before share or nothing happens.
 */
package com.ixtefen.sdk.android.share.twitter.handler

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.twitter.TwitterAuthManager
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareDialogParams
import com.ixtefen.sdk.android.share.model.ShareUserInfo
import com.ixtefen.sdk.android.share.twitter.TweetUploadManager
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialog
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogCallback
import com.twitter.sdk.android.core.CustomTwitterApiClient
import com.twitter.sdk.android.core.internal.UserUtils
import com.twitter.sdk.android.core.models.User
import com.twitter.twittertext.TwitterTextParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

/**
 * A base [ShareContentHandler] that implements the basic logic of a Twitter SDK share. Subclasses
 * needs to provide the implementation of the share preparation and how to upload the tweet.
 */
abstract class TwitterShareContentHandler<T : ShareContent>(
  private val activity: Activity,
  activityResultCaller: ActivityResultCaller
) : ShareContentHandler<T>() {

  private val twitterAuthManager by lazy { TwitterAuthManager(activity, activityResultCaller) }

  /**
   * Evaluated once, on first access: if no session is active at that moment, the Failure is kept
   * for the life of this handler even if a login succeeds later.
   */
  private val twitterApiClient: Result<CustomTwitterApiClient> by lazy {
    twitterAuthManager.activeSession?.let {
      Result.Success(CustomTwitterApiClient(it))
    } ?: Result.Failure(LoginError.INVALID_LOGIN_STATUS)
  }

  /**
   * A callback to provide required data to [ShareDialog].
   */
  private val shareDialogCallback = object : ShareDialogCallback {

    override suspend fun loadUserInfoAsync(): ShareUserInfo? {
      return this@TwitterShareContentHandler.loadUserInfoAsync()
    }

    override suspend fun shareAsync(text: String, params: ShareDialogParams): Result<String> {
      return sendTweetAsync(text, params)
    }

    // Counts with Twitter's weighted length rather than String.length; for example a
    // weightedLength of 10 with maxCharCount 280 gives 270, and text over the limit gives a
    // negative number.
    override fun getRemainingCharCount(text: String, maxCharCount: Int): Int {
      return maxCharCount - TwitterTextParser.parseTweet(text).weightedLength
    }

    // Reads the handler's callback at call time, so a result arriving while callback is null is
    // dropped.
    override fun onFinish(result: Result<String>) {
      callback?.onResult(result)
    }
  }

  override fun share(content: T) {
    // The callback is captured once; without one the share is not started at all.
    val callback = this.callback ?: return
    if (AppManager.isInstalled(11)) {
      activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
        startTwitter(content, callback)
      }
    } else {
      // Logs in only when no session exists; a login failure goes straight to the caller and no
      // dialog is shown.
      if (twitterAuthManager.activeSession == null) {
        twitterAuthManager.login {
          when (it) {
            is Result.Success -> {
              showShareDialog(content, callback)
            }
            is Result.Failure -> {
              callback.onResult(it)
            }
          }
        }
      } else {
        showShareDialog(content, callback)
      }
    }
  }

  /**
   * Starts the Twitter app with the prepared tweet.
   */
  protected abstract suspend fun startTwitter(content: T, callback: Callback<String>)

  /**
   * Shows share dialog for user to fill in tweet caption.
   */
  private fun showShareDialog(content: T, callback: Callback<String>) {
    // Main.immediate runs the start of the coroutine at once when already on the main thread,
    // instead of posting it.
    activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
      val params = buildShareDialogParams(content)
      // A null from the subclass means the content cannot be shared, reported as
      // INVALID_PARAMETERS.
      if (params == null) {
        callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
        return@launch
      }

      val result = ShareDialog()
        .setParams(params)
        .setShareDialogCallback(shareDialogCallback)
        .show(activity)
      // Only a failure from show is forwarded here; onFinish is the other route by which a result
      // reaches callback.
      if (result is Result.Failure) {
        callback.onResult(result)
      }
    }
  }

  /**
   * Prepares the data before calling [show share dialog][showShareDialog]. Returns `null` if the
   * content cannot be shared.
   */
  protected abstract suspend fun buildShareDialogParams(content: T): ShareDialogParams?

  /**
   * Loads user info for [ShareDialog].
   */
  private suspend fun loadUserInfoAsync(): ShareUserInfo? = withContext(MSDKDispatchers.IO) {
    // A missing session and a failed credentials request are both turned into a null return below,
    // so loading user info never reports an error.
    val result: Result<User> = when (val apiClient = twitterApiClient) {
      is Result.Success -> runCatchingError {
        apiClient.data.accountService.verifyCredentials(false, true, false).awaitResponse().unwrap { it }
      }
      is Result.Failure -> apiClient
    }
    val user = (result as? Result.Success)?.data ?: return@withContext null

    ShareUserInfo(
      UserUtils.getProfileImageUrlHttps(user, UserUtils.AvatarSize.REASONABLY_SMALL),
      user.name,
      user.screenName
    )
  }

  /**
   * The API client failure is rewrapped with the same error, so the dialog sees the login problem
   * as the share result.
   */
  private suspend fun sendTweetAsync(text: String, params: ShareDialogParams): Result<String> {
    val uploadManager: Result<TweetUploadManager> = when (val apiClient = twitterApiClient) {
      is Result.Success -> Result.Success(TweetUploadManager(activity, apiClient.data))
      is Result.Failure -> apiClient
    }
    if (uploadManager is Result.Failure) {
      return Result.Failure(uploadManager.error)
    }
    return withContext(MSDKDispatchers.IO) {
      // The upload runs on the IO dispatcher, and the Long from uploadTweet is replaced by
      // Result.SUCCESS, so callers never receive it.
      when (val result = uploadTweet((uploadManager as Result.Success).data, text, params)) {
        is Result.Success -> Result.SUCCESS
        is Result.Failure -> result
      }
    }
  }

  /**
   * Uploads the tweet.
   */
  protected abstract suspend fun uploadTweet(
    tweetUploadManager: TweetUploadManager,
    text: String,
    params: ShareDialogParams
  ): Result<Long>

  /**
   * shareDialogCallback is tied to this handler instance, so a dialog that outlives activity
   * recreation must be pointed at the new instance before it can load data or post.
   */
  override fun onRestoreSavedInstanceState(savedInstanceState: Bundle?): ShareContent? {
    // restore callback if share dialog is still shown
    ShareDialog.restoreCallback(activity, shareDialogCallback)
    return super.onRestoreSavedInstanceState(savedInstanceState)
  }
}
