/*
 * Tests PermissionUtils.requestPermissions and its permission checks under Robolectric. Launcher
 * stands in for the activity result launcher and only records each batch of permissions it is
 * asked to launch, so no system dialog appears and the number of requests can be counted. The
 * shadow application and package manager set which permissions are granted and whether a rationale
 * should be shown. The check functions are run on the default SDK and on SDK 28 to show where
 * their answers differ from the plain grant.
 */
package com.ixtefen.sdk.android.permission

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.core.app.ActivityOptionsCompat
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.permission.PermissionUtils.requestPermissions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PermissionUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * launch records the input as a list and ignores options; unregister does nothing because
     * nothing is registered.
     */
    private class Launcher : ActivityResultLauncher<Array<String>>() {
        val asked = mutableListOf<List<String>>()
        /**
         * The abstract launcher requires a contract; RequestMultiplePermissions matches the
         * Array<String> input.
         */
        override val contract = RequestMultiplePermissions()
        override fun launch(input: Array<String>, options: ActivityOptionsCompat?) { asked += input.toList() }
        override fun unregister() {}
    }

    @Test
    fun requestForSeveralAsksOnceOnlyWhenSomeAreDenied() {
        shadowOf(app).grantPermissions(CAMERA)
        val launcher = Launcher()
        val results = requestPermissions(activity, PermissionRequest(arrayOf(CAMERA, READ_PHONE_STATE, RECORD_AUDIO)), launcher)
        // One result per requested permission, in request order: CAMERA is granted, the other two
        // are not.
        assertEquals(listOf(true, false, false), results.map { it.granted })
        // The denied permissions lead to a single launch, not one per permission.
        assertEquals(1, launcher.asked.size)
        // With every requested permission already granted, nothing is launched and the count stays
        // at 1.
        requestPermissions(activity, PermissionRequest(arrayOf(CAMERA)), launcher)
        assertEquals(1, launcher.asked.size)
    }

    @Test
    fun rationaleDialogAsksFromItsOkButton() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val launcher = Launcher()
        // MSDK.configs is global, so the finally block resets the flag even if the request throws
        // and later tests keep the default.
        MSDK.configs.enablePermissionRationaleDialog = true
        try {
            requestPermissions(activity, PermissionRequest(arrayOf(CAMERA), R.string.okay), launcher)
        } finally {
            MSDK.configs.enablePermissionRationaleDialog = false
        }
        // With a rationale due, the request shows a dialog first instead of launching.
        assertTrue(launcher.asked.isEmpty())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs work posted by the click before the launcher is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(listOf(CAMERA)), launcher.asked)
    }

    @Test
    fun phoneStateAndStorageChecksOnAndroid11AndAbove() = with(PermissionUtils) {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        assertFalse(checkReadPhoneStatePermission(app))
        assertTrue(checkWriteExternalStoragePermission(app, isAppStorage = false))
        assertFalse(checkReadExternalStoragePermission(app, isAppStorage = false))
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        assertTrue(checkReadExternalStoragePermission(app, isAppStorage = false))
    }

    @Test
    @Config(sdk = [28])
    fun phoneStateAndStorageChecksBelowAndroid10FollowTheGrant() = with(PermissionUtils) {
        assertFalse(checkReadPhoneStatePermission(app))
        assertFalse(checkWriteExternalStoragePermission(app, isAppStorage = false))
        shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE)
        assertTrue(checkReadPhoneStatePermission(app))
        assertTrue(checkWriteExternalStoragePermission(app, isAppStorage = false))
    }
}
