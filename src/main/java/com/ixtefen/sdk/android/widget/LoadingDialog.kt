package com.ixtefen.sdk.android.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/** A spinner over the activity while the SDK works; it cannot be cancelled. */
class LoadingDialog(private val activity: Activity) : Dialog(activity) {
    init {
        setCancelable(false)
        setContentView(ProgressBar(activity))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /** Shows the dialog unless the activity is finishing or destroyed. */
    fun showSafely() {
        if (!activity.isFinishing && !activity.isDestroyed) show()
    }
}
