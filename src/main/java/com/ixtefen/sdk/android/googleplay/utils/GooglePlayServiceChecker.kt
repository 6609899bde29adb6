/*
 * Checks whether Google Play services can be used on this device and reports the outcome as a
 * Result instead of a raw status code.
 */
package com.ixtefen.sdk.android.googleplay.utils

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError

object GooglePlayServiceChecker {
    /** SUCCESS when Google Play services are available, else UNSUPPORTED_OPERATION with the reason. */
    fun getServiceState(): Result<String> {
        val availability = GoogleApiAvailability.getInstance()
        // Reads MSDK.application, so this must run after MSDKInitializer has set it; before that
        // the lateinit access throws.
        val code = availability.isGooglePlayServicesAvailable(MSDK.application)
        // Any status other than SUCCESS becomes a failure, and getErrorString turns the code into
        // readable text for the cause.
        return if (code == ConnectionResult.SUCCESS) {
            Result.SUCCESS
        } else {
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                    "Google Play services unavailable: ${availability.getErrorString(code)}"
                )
            )
        }
    }
}
