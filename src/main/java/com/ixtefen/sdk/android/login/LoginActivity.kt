package com.ixtefen.sdk.android.login

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError

/**
 * The SDK activity a login runs in (LoginManager.login opens it): it builds the handler of the
 * component registered for the platform type, authorizes, makes a token the active session,
 * finishes and answers. It also takes the web login's redirect (single task, manifest).
 */
class LoginActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val platformType = intent.getIntExtra(LoginManager.EXTRA_PLATFORM_TYPE, 0)
        val requestId = intent.getIntExtra(LoginManager.EXTRA_REQUEST_ID, 0)
        val component = PlatformComponentManager.get(platformType) as? LoginComponent
        if (component == null) {
            finish()
            LoginManager.answer(
                requestId,
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("platform $platformType"))
            )
            return
        }
        component.buildAuthHandler(platformType, this, this).apply {
            callback = Callback { result ->
                if (result is Result.Success) AccountManagerInternal.saveLoginSession(result.data)
                finish()
                LoginManager.answer(requestId, result)
            }
            if (savedInstanceState == null) authorize(LoginParams(platformType)) else onRestoreSavedInstanceState()
        }
    }

    /** Closed before the handler answered (the login's scope ends with it): the caller hears a cancel. */
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            LoginManager.answer(
                intent.getIntExtra(LoginManager.EXTRA_REQUEST_ID, 0),
                Result.Failure(CommonError.USER_CANCELLED.withCauseMessage("login closed"))
            )
        }
    }
}
