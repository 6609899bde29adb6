/*
 * Hand-written view binding for the Twitter OAuth fragment layout. bind looks up the spinner and
 * the Twitter web view by id, and the non-null assertions throw if either is missing.
 */
package com.ixtefen.sdk.android.login.twitter.databinding

import android.view.View
import android.widget.ProgressBar
import com.ixtefen.sdk.android.login.twitter.R
import com.twitter.sdk.android.core.identity.CustomTwitterWebView

/** The views of the fragment_twitter_oauth layout. */
class FragmentTwitterOauthBinding private constructor(
    val root: View,
    val twSpinner: ProgressBar,
    val twWebView: CustomTwitterWebView,
) {
    companion object {
        /**
         * JvmStatic lets Java call bind on the class itself.
         */
        @JvmStatic
        fun bind(view: View) = FragmentTwitterOauthBinding(
            view,
            view.findViewById<ProgressBar>(R.id.tw_spinner)!!,
            view.findViewById<CustomTwitterWebView>(R.id.tw_web_view)!!,
        )
    }
}
