/*
 * Checks and requests Android runtime permissions for the SDK. The checks treat a permission as
 * granted when isAndroid6orAbove() is false, and the storage checks skip the runtime check for
 * app-specific storage. The public requestPermissions overloads differ only in how the system
 * request is sent. Each passes that request as a lambda to the private requestPermissions, which
 * records the current grant state and decides whether a request is needed. It then runs the lambda
 * at once or leaves it to the OK button of a rationale dialog.
 */
package com.ixtefen.sdk.android.permission

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R

internal object PermissionUtils {
    fun checkPermissionGranted(context: Context, permissionName: String): Boolean {
        return !BuildEnv.Version.isAndroid6orAbove()
                || ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED
    }

    private fun shouldShowRationale(activity: Activity, permissionName: String) =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)

    private fun showRationaleDialog(
        activity: Activity,
        @StringRes rationaleRes: Int,
        requestAction: () -> Unit
    ) {
        // The request runs only from the OK button, so closing the dialog any other way sends no
        // request.
        AlertDialog.Builder(activity)
            .setMessage(rationaleRes)
            .setPositiveButton(R.string.okay) { di, _ ->
                di.dismiss()
                requestAction()
            }
            .show()
    }

    /**
     * Returns the grant state read before any request, so a missing permission shows as false even
     * if the user grants it afterwards. requestAction runs at most once per call, and not at all
     * when every name is already granted.
     */
    private fun requestPermissions(
        activity: Activity,
        request: PermissionRequest,
        requestAction: () -> Unit,
    ): List<PermissionResult> {
        var requestRequired = false
        val result =
            request.names.map { name ->
                val granted =
                    checkPermissionGranted(activity, name).also {
                        if (!it) requestRequired = true
                    }
                PermissionResult(name, granted)
            }

        if (requestRequired) {
            val rationaleRes = request.rationaleRes
            // The dialog is used only with a nonzero string resource and the config flag on.
            // Example: names [A granted, B denied] where B wants a rationale: the dialog shows,
            // and after OK the request is sent for both A and B. If no name wants a rationale, the
            // request is sent straight away.
            if (rationaleRes != 0 && MSDK.configs.enablePermissionRationaleDialog) {
                for (permission in result) {
                    if (shouldShowRationale(activity, permission.name)) {
                        showRationaleDialog(activity, rationaleRes, requestAction)
                        // the dialog triggers the request, only show once
                        return result
                    }
                }
            }
            // no rationale needed, directly request.
            requestAction()
        }
        return result
    }

    fun requestPermissions(
        activity: Activity,
        request: PermissionRequest,
        requestCode: Int = 0,
    ) =
        requestPermissions(activity, request) {
            ActivityCompat.requestPermissions(activity, request.names, requestCode)
        }

    fun requestPermissions(
        fragment: Fragment,
        request: PermissionRequest,
        requestCode: Int = 0,
    ): List<PermissionResult> {
        // The fragment must be attached to an activity, otherwise !! throws a
        // NullPointerException.
        val context = fragment.activity!!
        return requestPermissions(context, request) {
            if (BuildEnv.Version.isAndroid6orAbove()) {
                fragment.requestPermissions(request.names, requestCode)
            } else {
                ActivityCompat.requestPermissions(context, request.names, requestCode)
            }
        }
    }

    fun requestPermissions(
        activity: Activity,
        request: PermissionRequest,
        launcher: ActivityResultLauncher<Array<String>>,
    ) =
        requestPermissions(activity, request) { launcher.launch(request.names.toList().toTypedArray()) }


    /**
     * When isAndroid10orAbove() is true this returns false without asking the system, whatever the
     * real grant state.
     */
    fun checkReadPhoneStatePermission(context: Context): Boolean {
        return if (BuildEnv.Version.isAndroid10orAbove()) {
            false
        } else {
            checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)
        }
    }

    /**
     * Returns true when the write permission need not be checked, either for app storage or when
     * isAndroid11orAbove() is true. Otherwise the caller falls through to the runtime check.
     */
    private fun checkWriteExternalStorageCompat(isAppStorage: Boolean): Boolean {
        // app-specific storage needs no permission
        if (isAppStorage) return true
        return when {
            BuildEnv.Version.isAndroid11orAbove() -> true
            else -> false
        }
    }

    fun checkWriteExternalStoragePermission(
        context: Context,
        isAppStorage: Boolean = true,
    ): Boolean {
        if (checkWriteExternalStorageCompat(isAppStorage)) return true
        return checkPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Unlike the write check there is no version shortcut; only app storage skips the runtime
     * check.
     */
    fun checkReadExternalStoragePermission(
        context: Context,
        isAppStorage: Boolean = true,
    ): Boolean {
        if (isAppStorage) return true
        return checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}
