package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformError
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response
import java.lang.reflect.Proxy
import java.net.URLEncoder

/** A copy of this error with the given cause. */
fun MSDKError.withCause(cause: Throwable?): MSDKError = MSDKError(code, message, cause)

/** A copy of this error whose cause carries the given message; null gives no cause. */
fun MSDKError.withCauseMessage(cause: String?): MSDKError = withCause(cause?.let(::Exception))

@JvmName("errorWithCauseMessage")
fun withCauseMessage(errorCode: MSDKError, causeMessage: String?): MSDKError =
    errorCode.withCauseMessage(causeMessage)

/** The body of a successful response; otherwise throws SERVER_ERROR with the HTTP status. */
fun <T> Response<T>.unwrap(): T {
    val body = body()
    if (isSuccessful && body != null) return body
    throw CommonError.SERVER_ERROR.withCauseMessage("HTTP ${code()} ${message()}")
}

/** The activity's coroutine scope, cancelled when it is destroyed. */
fun Activity.getCoroutineScope(): CoroutineScope = lifecycleScope

/** Runs block once when the activity is destroyed; unregister() drops it before that. */
fun Activity.whenDestroy(block: () -> Unit): ActivityLifecycleCompat.ActivityLifecycleRegister =
    ActivityLifecycleCompat.observeActivityLifecycle(
        this,
        object : Application.ActivityLifecycleCallbacks by noOpDelegate() {
            override fun onActivityDestroyed(activity: Activity) = block()
        }
    )

/** An implementation of interface T whose every method does nothing and returns null. */
inline fun <reified T : Any> noOpDelegate(): T {
    val type = T::class.java
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null } as T
}

fun <I> ActivityResultLauncher<I>.launchSafely(input: I): Result<String> =
    try {
        launch(input)
        Result.SUCCESS
    } catch (e: Exception) {
        Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCause(e))
    }

@JvmName("launchSafelyWith")
fun <I> launchSafely(launcher: ActivityResultLauncher<I>, input: I): Result<String> =
    launcher.launchSafely(input)

/** Opens url in a browser outside the app. */
fun Context.openExternalBrowser(url: String, flags: Int = 0): Result<String> =
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags))
        Result.SUCCESS
    } catch (e: Exception) {
        Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCause(e))
    }

/** "k1=v1&k2=v2", keys and values URL-encoded. */
fun Map<String, Any?>.toUrlParams(): String =
    entries.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v?.toString().orEmpty(), "UTF-8")
    }

/** Adds the fragment over the activity's content. */
fun FragmentActivity.showFragment(fragment: Fragment, tag: String? = null) {
    supportFragmentManager.beginTransaction()
        .add(android.R.id.content, fragment, tag)
        .commitAllowingStateLoss()
}

/** Removes the fragment from its activity. */
fun Fragment.finish() {
    parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
}

/** Handles the back press while the fragment's view exists. */
fun Fragment.onBackPressed(block: () -> Unit) {
    requireActivity().onBackPressedDispatcher.addCallback(
        viewLifecycleOwner,
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = block()
        }
    )
}
