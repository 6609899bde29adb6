package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

/** The activity's one coroutine scope (main thread), cancelled when the activity is destroyed. */
val Activity.lifecycleScope: CoroutineScope
    get() = ActivityScopes.get(this)
