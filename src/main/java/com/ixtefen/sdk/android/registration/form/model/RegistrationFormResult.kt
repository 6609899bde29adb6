package com.ixtefen.sdk.android.registration.form.model

import com.ixtefen.sdk.android.registration.form.api.BaseGameRequirement

/** The game's requirement and the user's flags; isFormShown tells whether the form was shown. */
data class RegistrationFormResult(
    val gameRequirement: BaseGameRequirement,
    val hasSkipped: Boolean,
    val hasIdentified: Boolean,
    val isFormShown: Boolean,
)
