/*
 * Starts the web OAuth path by showing CustomTwitterOAuthFragment in the current activity instead
 * of opening a separate one. The handler passes the fragment the callback that will receive its
 * result. Both launch and onRestoreSavedInstanceState delegate to the fragment's companion
 * functions.
 */
package com.twitter.sdk.android.core.identity

import android.annotation.SuppressLint
import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.PlatformError
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterSession

@SuppressLint("VisibleForTests")
class CustomTwitterOAuthHandler(
    authConfig: TwitterAuthConfig,
    callback: Callback<TwitterSession?>,
    private val activityResultCallback: ActivityResultCallback<ActivityResult>
) : OAuthHandler(authConfig, callback, authConfig.requestCode), AuthorizeLauncher {

    companion object {
        fun onRestoreSavedInstanceState(
            activity: Activity,
            activityResultCallback: ActivityResultCallback<ActivityResult>
        ) {
            // The fragment keeps its callback only in memory, so after recreation this links it to
            // the callback again.
            CustomTwitterOAuthFragment.restoreCallback(activity, activityResultCallback)
        }
    }

    override fun launch(activity: Activity): Result<String> {
        return authConfig.let {
            // show returns false for any activity that is not a FragmentActivity. That yields
            // CANNOT_START_ACTIVITY, and CustomTwitterAuthState then does not store this handler.
            if (CustomTwitterOAuthFragment.show(activity, it, activityResultCallback)) {
                Result.SUCCESS
            } else {
                Result.Failure(PlatformError.CANNOT_START_ACTIVITY)
            }
        }
    }
}
