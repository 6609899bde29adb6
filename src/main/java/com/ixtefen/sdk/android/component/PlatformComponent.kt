package com.ixtefen.sdk.android.component

/**
 * A platform module of the SDK, started from the manifest; it serves the platform types it lists.
 */
interface PlatformComponent {
    val supportPlatformTypes: IntArray
}
