package com.ixtefen.sdk.android.http

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The paths of the server calls that carry credentials or tokens, as the modules register them.
 */
object SecurityApiRegistry {
    private val apis = CopyOnWriteArraySet<String>()

    fun register(paths: List<String>) {
        apis += paths
    }
}
