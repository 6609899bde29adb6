package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * The outcome of an SDK call: the data, or the error that stopped it.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Failure(val error: MSDKError) : Result<Nothing>()

    val isSuccess: Boolean get() = this is Success

    /**
     * The data of a success; a failure throws its error.
     */
    fun unwrap(): T = when (this) {
        is Success -> data
        is Failure -> throw error
    }

    companion object {
        /** A success that carries no data. */
        @JvmField
        val SUCCESS: Result<String> = Success("")
    }
}

fun interface Callback<T> {
    fun onResult(result: Result<T>)
}

/**
 * Runs block and turns a throw into a Failure: an MSDKError as it is, an I/O failure as
 * NETWORK_EXCEPTION, anything else as UNKNOWN_ERROR. Cancellation is passed on.
 */
inline fun <T> runCatchingError(block: () -> T): Result<T> =
    try {
        Result.Success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: MSDKError) {
        Result.Failure(e)
    } catch (e: IOException) {
        Result.Failure(CommonError.NETWORK_EXCEPTION.withCause(e))
    } catch (e: Exception) {
        Result.Failure(CommonError.UNKNOWN_ERROR.withCause(e))
    }
