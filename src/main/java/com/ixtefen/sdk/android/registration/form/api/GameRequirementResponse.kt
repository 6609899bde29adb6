package com.ixtefen.sdk.android.registration.form.api

import com.google.gson.annotations.SerializedName

/** Whether the game requires the registration form in a region, and whether it may be skipped. */
open class BaseGameRequirement {
    @SerializedName("is_required")
    var isRequired: Boolean = false

    @SerializedName("is_skippable")
    var isSkippable: Boolean = false
}

/** The server's game requirement: the form's page too. A refusal carries an error code. */
class GameRequirementResponse : BaseGameRequirement() {
    @SerializedName("web_url")
    var webUrl: String = ""

    @SerializedName("error")
    internal var error: String? = null
}

/** What the user has done with the form. A refusal carries an error code. */
class UserRequirementResponse {
    @SerializedName("has_skipped")
    var hasSkipped: Boolean = false

    @SerializedName("has_identified")
    var hasIdentified: Boolean = false

    @SerializedName("error")
    internal var error: String? = null
}
