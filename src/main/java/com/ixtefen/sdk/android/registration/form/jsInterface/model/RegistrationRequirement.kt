package com.ixtefen.sdk.android.registration.form.jsInterface.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.registration.form.api.BaseGameRequirement
import com.ixtefen.sdk.android.registration.form.api.UserRequirementResponse

/** What the form's page gets from getRequirement, as JSON. */
internal class RegistrationRequirement(
    @SerializedName("game_requirement") val gameRequirement: BaseGameRequirement,
    @SerializedName("user_requirement") val userRequirement: UserRequirementResponse,
)
