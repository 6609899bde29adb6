package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import com.ixtefen.sdk.android.exts.whenDestroy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.WeakHashMap

/** Same scope as lifecycleScope. */
fun Activity.getLifecycleScope(): CoroutineScope = ActivityScopes.get(this)

/** One scope an activity, made on first use; a destroyed activity gets a cancelled one. */
internal object ActivityScopes {
    private val scopes = WeakHashMap<Activity, CoroutineScope>()

    @Synchronized
    fun get(activity: Activity): CoroutineScope = scopes.getOrPut(activity) {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        if (activity.isDestroyed) {
            scope.cancel()
        } else {
            activity.whenDestroy {
                synchronized(this) { scopes.remove(activity) }
                scope.cancel()
            }
        }
        scope
    }
}
