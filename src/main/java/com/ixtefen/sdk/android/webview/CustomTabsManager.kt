/*
 * Opens a URL in a Custom Tab bound to a browser's Custom Tabs service, then tells a Listener
 * whether the user came back through a deep link or closed the tab. open asks to bind the service,
 * and only once it connects does it create a session, clear the shared deep-link flag and launch.
 * Meanwhile open registers a new-intent listener, which sets the flag and forwards VIEW links, and
 * a lifecycle observer, which saves and restores the flag. The session callback reads that flag to
 * decide whether a hidden tab counts as a cancel. The second open overload launches with no
 * session and no listeners.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.core.util.Consumer
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.noOpDelegate
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Opens URLs in Custom Tabs for one activity and reports deep-link returns and tab cancels. The
 * flag below is shared by every open call on this instance; deep links reach the last open's
 * listener only.
 */
class CustomTabsManager(private val activity: Activity) {

    /**
     * Set when any new intent reaches the activity, and cleared just before each launch; while it
     * is set, a hidden tab is not reported as canceled.
     */
    private val isDeepLinkTriggered = AtomicBoolean(false)

    /**
     * The new-intent listener from the latest open, kept so that the next open can remove it.
     */
    private var onNewIntentListener: Consumer<Intent>? = null

    companion object {
        /**
         * Bundle key under which the flag is saved and restored across activity recreation.
         */
        private const val EXTRA_IS_DEEP_LINK_TRIGGERED = "IS_DEEP_LINK_TRIGGERED"

        /**
         * True when the Custom Tabs lookup finds a browser package that provides the service; open
         * depends on the same lookup before it binds.
         */
        fun isSupport(context: Context) =
            CustomTabsClient.getPackageName(context, null) != null
    }

    interface Listener {
        fun onDeepLinkTrigger(deepLink: String) {}
        fun onError(error: MSDKError)
        fun onCanceled() {}
    }

    private fun getSimpleStyleIntentBuilder() =
        CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setBookmarksButtonEnabled(false)
            .setDownloadButtonEnabled(false)
            .setBackgroundInteractionEnabled(false)

    /**
     * Returns SUCCESS once binding has been requested, before the tab is launched, so session and
     * launch failures reach listener.onError rather than the result. A null intentBuilder yields a
     * plain intent built on the session.
     */
    fun open(
        url: String,
        intentBuilder: CustomTabsIntent.Builder? = getSimpleStyleIntentBuilder(),
        listener: Listener,
    ): Result<String> {
        // New-intent listeners and whenDestroy need a ComponentActivity, so any other activity
        // fails here, before anything is bound or launched.
        val componentActivity = activity as? ComponentActivity ?: return Result.Failure(
            withCauseMessage(
                errorCode = CommonError.UNSUPPORTED_OPERATION,
                causeMessage = "The activity ${activity::class.qualifiedName} must be inherited from ${ComponentActivity::class.qualifiedName}"
            )
        )
        val customTabsCallback = object : CustomTabsCallback() {
            override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                // Example: the user returns through a deep link, the flag becomes true and a later
                // TAB_HIDDEN is ignored; if the user closes the tab with no new intent, onCanceled
                // is called.
                if (navigationEvent == CustomTabsCallback.TAB_HIDDEN && !isDeepLinkTriggered.get()) {
                    listener.onCanceled()
                }
            }
        }
        // Without a browser that provides a Custom Tabs service nothing can be launched, so open
        // fails at once. The binding is kept until the activity is destroyed, so that the session
        // goes on reporting the tab's events.
        CustomTabsClient.getPackageName(activity, null)?.let { packageName ->
            CustomTabsClient.bindCustomTabsService(
                activity,
                packageName,
                object : CustomTabsServiceConnection() {
                    override fun onCustomTabsServiceConnected(
                        name: ComponentName,
                        client: CustomTabsClient
                    ) {
                        // Without a session nothing is launched, and the listener gets the error.
                        val session = client.newSession(customTabsCallback)
                            ?: return listener.onError(PlatformError.CANNOT_START_ACTIVITY)
                        val customTabsIntent = intentBuilder?.setSession(session)?.build()
                            ?: CustomTabsIntent.Builder(session).build()
                        // Cleared on each launch so that a deep link from an earlier tab does not
                        // hide this tab's cancel.
                        isDeepLinkTriggered.set(false)
                        try {
                            customTabsIntent.launchUrl(activity, Uri.parse(url))
                        } catch (e: ActivityNotFoundException) {
                            listener.onError(PlatformError.CANNOT_START_ACTIVITY)
                        }
                    }

                    override fun onServiceDisconnected(name: ComponentName) {}
                }.also { connection -> componentActivity.whenDestroy { activity.unbindService(connection) } }
            )
        } ?: return Result.Failure(PlatformError.CANNOT_START_ACTIVITY)

        listenDeepLink(componentActivity, listener)
        listenActivityLifecycle(componentActivity)

        return Result.SUCCESS
    }

    /**
     * Launches synchronously with no session, so there is no deep-link or cancel reporting; a null
     * intent means a default one. Only a missing activity to handle the intent is turned into a
     * Failure.
     */
    fun open(
        url: String,
        intent: CustomTabsIntent?
    ): Result<String> {
        return try {
            val customTabIntent = intent ?: CustomTabsIntent.Builder().build()
            customTabIntent.launchUrl(activity, Uri.parse(url))
            Result.SUCCESS
        } catch (e: ActivityNotFoundException) {
            return Result.Failure(PlatformError.CANNOT_START_ACTIVITY)
        }
    }

    private fun buildOnNewIntentListener(
        listener: Listener,
    ): Consumer<Intent> {
        return Consumer { intent ->
            isDeepLinkTriggered.set(true)
            val action = intent.action
            val data = intent.data
            if (Intent.ACTION_VIEW == action && data != null) {
                val callbackUrl = data.toString()
                listener.onDeepLinkTrigger(callbackUrl)
            }
        }
    }

    private fun listenDeepLink(
        activity: ComponentActivity,
        listener: Listener,
    ) {
        // The previous open's listener is removed, so a deep link reaches this open's alone.
        this.onNewIntentListener?.let { activity.removeOnNewIntentListener(it) }
        val onNewIntentListener = buildOnNewIntentListener(listener)
        this.onNewIntentListener = onNewIntentListener
        activity.addOnNewIntentListener(onNewIntentListener)
        // The listener is also removed when the activity is destroyed.
        activity.whenDestroy {
            activity.removeOnNewIntentListener(onNewIntentListener)
        }
    }

    private fun listenActivityLifecycle(
        activity: ComponentActivity
    ) {
        ActivityLifecycleCompat.observeActivityLifecycle(
            activity,
            object : Application.ActivityLifecycleCallbacks by noOpDelegate() {

                // Restores the flag when the activity is recreated, so that a deep link received
                // before recreation still suppresses the cancel.
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    savedInstanceState?.apply {
                        isDeepLinkTriggered.set(
                            getBoolean(
                                EXTRA_IS_DEEP_LINK_TRIGGERED
                            )
                        )
                    }
                }

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {
                    outState.putBoolean(EXTRA_IS_DEEP_LINK_TRIGGERED, isDeepLinkTriggered.get())
                }
            }
        )
    }
}
