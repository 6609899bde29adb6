package com.ixtefen.sdk.android.permission

import androidx.annotation.StringRes

/**
 * Permissions asked for together; a non-zero rationaleRes is the text of the rationale dialog.
 */
class PermissionRequest(val names: Array<String>, @StringRes val rationaleRes: Int = 0)

/** A permission's grant state before the request. */
data class PermissionResult(val name: String, val granted: Boolean)
