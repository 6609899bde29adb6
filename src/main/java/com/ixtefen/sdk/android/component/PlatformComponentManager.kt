package com.ixtefen.sdk.android.component

import java.util.concurrent.ConcurrentHashMap

/**
 * The registered components by platform type; a later registration for a type replaces the earlier.
 */
object PlatformComponentManager {
    private val components = ConcurrentHashMap<Int, PlatformComponent>()

    fun register(component: PlatformComponent) {
        component.supportPlatformTypes.forEach { components[it] = component }
    }

    fun get(platformType: Int): PlatformComponent? = components[platformType]
}
