package com.ixtefen.sdk.android.utils

import android.content.Intent
import com.ixtefen.sdk.android.MSDK

object PackageManagerUtils {
    /** True when some activity answers the intent. */
    fun hasActivity(intent: Intent): Boolean =
        MSDK.application.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
}
