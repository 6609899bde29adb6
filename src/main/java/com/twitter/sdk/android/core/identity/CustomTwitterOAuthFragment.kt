/*
 * Hosts the Twitter web OAuth flow in a fragment of a FragmentActivity. show creates the fragment
 * with the auth config in its arguments and the result callback in a field. onCreate reads the
 * config back, and onViewCreated wires an OAuthController to the spinner and web view and starts
 * auth. The controller reports through onComplete, which passes the result to the callback and
 * finishes. The callback lives only in memory, so after recreation restoreCallback must set it
 * again on the fragment found by tag.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.finish
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.showFragment
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.twitter.R
import com.ixtefen.sdk.android.login.twitter.databinding.FragmentTwitterOauthBinding
import com.ixtefen.sdk.android.model.CommonError
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterAuthException
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.internal.TwitterApi
import com.twitter.sdk.android.core.internal.oauth.CustomOAuth1aService

class CustomTwitterOAuthFragment : Fragment(R.layout.fragment_twitter_oauth), OAuthController.Listener {

    companion object {
        /**
         * show and restoreCallback both use this tag, so restoreCallback finds the instance that
         * show added.
         */
        private const val FRAGMENT_TAG = "OAUTH_FRAGMENT"

        /**
         * Saved only when the spinner is visible. A restored bundle without the key reads as
         * false, which hides the spinner.
         */
        private const val STATE_PROGRESS = "progress"

        fun restoreCallback(
            activity: Activity,
            callback: ActivityResultCallback<ActivityResult>
        ) {
            (activity as? FragmentActivity)
                ?.let { fragmentActivity ->
                    val fragment = fragmentActivity.supportFragmentManager
                        .findFragmentByTag(FRAGMENT_TAG) as? CustomTwitterOAuthFragment
                    // If no fragment with the tag is attached, nothing is set and onComplete will
                    // deliver no result.
                    fragment?.callback = callback
                }
                ?: (Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "The activity ${activity::class.qualifiedName} must be inherited from ${FragmentActivity::class.qualifiedName}"
                    )
                ))
        }

        /**
         * The fragment is only shown in a FragmentActivity; any other activity gets false.
         */
        fun show(
            activity: Activity,
            authConfig: TwitterAuthConfig,
            callback: ActivityResultCallback<ActivityResult>
        ): Boolean {
            (activity as? FragmentActivity)
                ?.let { fragmentActivity ->
                    val fragment = CustomTwitterOAuthFragment()
                    // The config goes into a Parcelable argument, so onCreate can read it again
                    // when the system recreates the fragment.
                    fragment.arguments = Bundle().also {
                        it.putParcelable("auth_config", authConfig)
                    }
                    // A plain field, not saved state: after recreation it is null until
                    // restoreCallback runs.
                    fragment.callback = callback
                    fragmentActivity.showFragment(
                        fragment,
                        tag = FRAGMENT_TAG
                    )
                }
                ?: (Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "The activity ${activity::class.qualifiedName} must be inherited from ${FragmentActivity::class.qualifiedName}"
                    )
                ))
            // The result depends only on the activity type, not on what showFragment did.
            return activity is FragmentActivity
        }
    }

    private val binding: FragmentTwitterOauthBinding
        get() = _binding!!

    private var _binding: FragmentTwitterOauthBinding? = null

    private var authConfig: TwitterAuthConfig? = null
    private lateinit var oAuthController: OAuthController
    /**
     * Null until show or restoreCallback sets it. While it is null, onComplete finishes without
     * reporting.
     */
    private var callback: ActivityResultCallback<ActivityResult>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.authConfig = this.arguments
            ?.let {
                // API 33 added the typed getParcelable. Older versions use the untyped call plus a
                // safe cast, so a value of the wrong type becomes null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("auth_config", TwitterAuthConfig::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Parcelable>("auth_config") as? TwitterAuthConfig
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a config the view is never bound and no controller is created. The back-press
        // handler below is not registered either.
        val authConfig = this.authConfig ?: return

        _binding = FragmentTwitterOauthBinding.bind(view)

        binding.twSpinner.apply {
            // A first creation (null bundle) shows the spinner. After recreation it shows only if
            // progress was saved, for example a bundle holding progress=true.
            isVisible = savedInstanceState?.getBoolean(STATE_PROGRESS, false) ?: true
        }

        oAuthController = OAuthController(
            binding.twSpinner,
            binding.twWebView,
            authConfig,
            CustomOAuth1aService(TwitterCore.getInstance(), TwitterApi()),
            this
        )

        // Runs on every view creation, including after recreation, so the auth flow starts again
        // each time.
        oAuthController.startAuth()

        // Back press does not simply pop the fragment. It goes to handleAuthError with
        // RESULT_CANCELED and an auth exception.
        onBackPressed {
            oAuthController.handleAuthError(Activity.RESULT_CANCELED, TwitterAuthException("Authorization failed, request was canceled."))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding with the view. The binding getter throws until the next onViewCreated
        // binds again.
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Without a view (no config, or the view already destroyed) there is no spinner to save.
        if (_binding?.twSpinner?.isVisible == true) {
            outState.putBoolean(STATE_PROGRESS, true)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onComplete(resultCode: Int, data: Intent) {
        // Wraps the code and intent as an ActivityResult, the same shape an activity launch
        // produces, so one onActivityResult handles both paths.
        callback?.onActivityResult(ActivityResult(resultCode, data))
        finish()
    }
}
