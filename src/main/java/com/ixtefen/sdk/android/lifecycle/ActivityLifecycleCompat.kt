/*
 * Narrows the application-wide lifecycle callbacks to one activity by identity, so a caller can
 * watch a single activity without subclassing it. One filter object is registered on the
 * application. Both the destroy path and the returned handle unregister that same filter.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Hands the application's lifecycle calls of one activity to callbacks, until unregister() or the
 * activity's destroy (after its onActivityDestroyed).
 */
object ActivityLifecycleCompat {
    fun interface ActivityLifecycleRegister {
        fun unregister()
    }

    fun observeActivityLifecycle(
        activity: Activity,
        callbacks: Application.ActivityLifecycleCallbacks,
    ): ActivityLifecycleRegister {
        val application = activity.application
        // Each override forwards only when the event is for the exact instance being observed
        // (===). Events of other activities, even of the same class, are dropped.
        val filter = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, state: Bundle?) {
                if (a === activity) callbacks.onActivityCreated(a, state)
            }

            override fun onActivityStarted(a: Activity) {
                if (a === activity) callbacks.onActivityStarted(a)
            }

            override fun onActivityResumed(a: Activity) {
                if (a === activity) callbacks.onActivityResumed(a)
            }

            override fun onActivityPaused(a: Activity) {
                if (a === activity) callbacks.onActivityPaused(a)
            }

            override fun onActivityStopped(a: Activity) {
                if (a === activity) callbacks.onActivityStopped(a)
            }

            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {
                if (a === activity) callbacks.onActivitySaveInstanceState(a, outState)
            }

            override fun onActivityDestroyed(a: Activity) {
                if (a !== activity) return
                callbacks.onActivityDestroyed(a)
                // Unregisters only after forwarding, so the callback still sees the destroy. After
                // this the application no longer holds the filter or the activity it captured.
                application.unregisterActivityLifecycleCallbacks(this)
            }
        }
        application.registerActivityLifecycleCallbacks(filter)
        return ActivityLifecycleRegister { application.unregisterActivityLifecycleCallbacks(filter) }
    }
}
