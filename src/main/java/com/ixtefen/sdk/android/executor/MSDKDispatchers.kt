/*
 * Gives the SDK one name for coroutine work on Dispatchers.IO.
 */
package com.ixtefen.sdk.android.executor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object MSDKDispatchers {
    val IO: CoroutineDispatcher = Dispatchers.IO
}
