package com.ixtefen.sdk.android.registration.form

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult

/** The answer of RegistrationFormManager.openForm, and when its dialog shows and closes. */
fun interface RegistrationFormCallback : Callback<RegistrationFormResult> {
    fun onDialogShown() {}

    fun onDialogClosed() {}
}
