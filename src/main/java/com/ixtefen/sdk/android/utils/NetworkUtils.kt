/*
 * Reports whether the app's active network is connected, using the older NetworkInfo check.
 */
package com.ixtefen.sdk.android.utils

import android.content.Context
import android.net.ConnectivityManager
import com.ixtefen.sdk.android.MSDK

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val cm = MSDK.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the info is null, so the result is false.
        return cm.activeNetworkInfo?.isConnected == true
    }
}
