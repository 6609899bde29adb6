package com.ixtefen.sdk.android.log

import java.util.concurrent.CopyOnWriteArrayList

/** Builds one module's metadata for the SDK's log events. */
interface LogMetadataBuilder

/** The metadata builders the modules added. */
object LogMetadataFactory {
    private val builders = CopyOnWriteArrayList<LogMetadataBuilder>()

    fun addBuilder(builder: LogMetadataBuilder) {
        builders += builder
    }
}
