package com.ixtefen.sdk.android.logging.gop

/** Gives the parameters that go with each of the SDK's log events. */
interface LogParametersProvider

/** The SDK's event log; it keeps the parameters provider it is given. */
object GopLogger {
    private var parametersProvider: LogParametersProvider? = null

    fun setParametersProvider(provider: LogParametersProvider) {
        parametersProvider = provider
    }
}
