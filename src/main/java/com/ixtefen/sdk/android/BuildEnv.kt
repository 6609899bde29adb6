/*
 * Answers whether the running device's API level is at least Android 6, Android 10 or Android 11.
 */
package com.ixtefen.sdk.android

import android.os.Build

object BuildEnv {
    object Version {
        fun isAndroid6orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        fun isAndroid10orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        fun isAndroid11orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }
}
