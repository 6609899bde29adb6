/*
 * Opens and closes a web registration form dialog for the signed-in user. openForm first checks
 * the shared dialog flag, the network and the access token. It then fetches the game requirement
 * and the user requirement on an IO dispatcher, and any failure is reported once through
 * callback.onResult and ends the flow. If the user has already skipped or identified, a success
 * result is returned without a dialog; otherwise a RegistrationFormWebDialog is shown and the
 * companion flag is set. onDismiss clears that flag, which every instance shares, so at most one
 * form is shown across all managers.
 */
package com.ixtefen.sdk.android.registration.form

import android.app.Activity
import android.app.Dialog
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.api.GameRequirementResponse
import com.ixtefen.sdk.android.registration.form.api.UserRequirementResponse
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult
import com.ixtefen.sdk.android.registration.form.ui.RegistrationFormWebDialog
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.NetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A manager class to support register form features.
 *
 * @param activity A valid Activity context which to show the dialog in.
 */
class RegistrationFormManager(
    private val activity: Activity,
) : CoroutineScope by activity.lifecycleScope {

    /**
     * Holds the shown dialog so closeForm can dismiss it; it is assigned only after showing and
     * cleared in onDismiss.
     */
    private var dialog: Dialog? = null

    /**
     * Call this API to show the registration feature.
     * @param region Two alphabetical country code, example: "MY" etc
     * @param locale This is use to control the language for the labels displayed
     * @param callback The callback to be invoked when the registration process complete
     */
    @JvmOverloads
    fun openForm(
        region: String = "",
        locale: Locale = LocaleUtils.getLocale(),
        callback: RegistrationFormCallback,
    ) {
        // Returns without any callback when a form is already open, so a repeated call gets no
        // result.
        if (isDialogShowing.get()) return
        if (!NetworkUtils.isNetworkConnected()) {
            val result = Result.Failure(CommonError.NETWORK_EXCEPTION)
            callback.onResult(result)
            return
        }

        val currToken = getActiveToken()?.accessToken
        if (currToken.isNullOrEmpty()) {
            val result = Result.Failure(LoginError.INVALID_TOKEN)
            callback.onResult(result)
            return
        }

        launch(Dispatchers.Main.immediate) {
            // An empty region falls back to the current locale's country. The value is uppercased
            // with the given locale, so "my" becomes "MY", and both requests use this uppercased
            // value.
            val upperCasedRegion = region.ifEmpty { LocaleUtils.getLocale().country }.uppercase(locale)
            val gameRequirement = fetchGameRequirement(upperCasedRegion, callback) ?: return@launch
            val userRequirement =
                fetchUserRequirement(currToken, upperCasedRegion, callback) ?: return@launch

            val hasSkipped = userRequirement.hasSkipped
            val hasRegistered = userRequirement.hasIdentified
            // Either flag ends the flow with a success result and no dialog.
            if (hasSkipped || hasRegistered) {
                callback.onResult(
                    Result.Success(
                        RegistrationFormResult(
                            gameRequirement,
                            hasSkipped,
                            hasRegistered,
                            false,
                        ),
                    ),
                )
                return@launch
            }
            // Checked again because another openForm call may have opened a dialog while this
            // coroutine was suspended on the two requests.
            if (isDialogShowing.get()) return@launch

            val dialog = RegistrationFormWebDialog(
                activity,
                region,
                locale,
                gameRequirement,
                userRequirement,
                callback,
            )
            // However the dialog is dismissed, the shared flag is cleared before the caller hears
            // onDialogClosed.
            dialog.setOnDismissListener {
                onDismiss()
                callback.onDialogClosed()
            }
            dialog.setOnShowListener { callback.onDialogShown() }
            this@RegistrationFormManager.dialog = dialog.showSafely()
            isDialogShowing.set(true)
        }
    }

    /**
     * Call this API to close the registration dialog.
     */
    fun closeForm() {
        // onDismiss is also called directly, so the flag is cleared even when no dialog is held.
        // The second call from the dismiss listener only repeats the same reset.
        launch(Dispatchers.Main.immediate) {
            dialog?.dismiss()
            onDismiss()
        }
    }

    /**
     * Returns null after reporting a failure when the request fails, the form is not required, or
     * the web URL is empty. A non-null result always has isRequired true and a non-empty webUrl.
     */
    private suspend fun fetchGameRequirement(
        region: String,
        callback: RegistrationFormCallback,
    ): GameRequirementResponse? {
        val gameRequirementResult =
            withContext(MSDKDispatchers.IO) {
                gameRequirementResult(region)
            }
        if (gameRequirementResult is Result.Failure) {
            callback.onResult(Result.Failure(gameRequirementResult.error))
            return null
        }

        gameRequirementResult as Result.Success
        val data = gameRequirementResult.data
        if (!data.isRequired) {
            callback.onResult(
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage("registration form is not required"),
                ),
            )
            return null
        }
        val webUrl = data.webUrl
        if (webUrl.isEmpty()) {
            callback.onResult(
                Result.Failure(CommonError.SERVER_ERROR.withCauseMessage("web url is empty")),
            )
            return null
        }
        return data
    }

    /**
     * Returns null after reporting a request failure; otherwise returns the data without further
     * checks.
     */
    private suspend fun fetchUserRequirement(
        token: String,
        region: String,
        callback: RegistrationFormCallback,
    ): UserRequirementResponse? {
        val userRequirement =
            withContext(MSDKDispatchers.IO) {
                userRequirementResult(region, token)
            }
        if (userRequirement is Result.Failure) {
            callback.onResult(Result.Failure(userRequirement.error))
            return null
        }
        userRequirement as Result.Success
        return userRequirement.data
    }

    private fun onDismiss() {
        isDialogShowing.set(false)
        dialog = null
    }

    internal companion object {
        /**
         * Kept in the companion, so one flag guards all managers in the process.
         */
        val isDialogShowing = AtomicBoolean(false)
    }
}
