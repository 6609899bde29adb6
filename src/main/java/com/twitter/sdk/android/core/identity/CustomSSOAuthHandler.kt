/*
 * Starts single sign-on through an installed Twitter app using an ActivityResultLauncher instead
 * of startActivityForResult. launch looks up the SSO package. If one is found, it sends an
 * explicit intent to that package's single sign-on activity with the consumer key and secret as
 * extras. Otherwise it returns a CANNOT_START_ACTIVITY failure.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.PlatformError
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterSession

class CustomSSOAuthHandler(
    private val launcher: ActivityResultLauncher<Intent>,
    authConfig: TwitterAuthConfig,
    callback: Callback<TwitterSession?>
) : SSOAuthHandler(authConfig, callback, authConfig.requestCode), AuthorizeLauncher {

    override fun launch(activity: Activity): Result<String> {
        // availableSSOPackage returning null selects the failure branch after the elvis operator.
        return SSOAuthHandler.availableSSOPackage(activity.packageManager)?.let { pkgName ->
            val ssoIntent = Intent()
                .setComponent(ComponentName(pkgName, "com.twitter.android.SingleSignOnActivity"))
                .putExtra("ck", authConfig.consumerKey)
                .putExtra("cs", authConfig.consumerSecret)
            // The launchSafely result is returned as is, and CustomTwitterAuthState stores this
            // handler only when that result is Result.Success.
            launcher.launchSafely(ssoIntent)
        } ?: (Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCauseMessage("Twitter SSO app signature check failed")))
    }
}
