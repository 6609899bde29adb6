package com.ixtefen.sdk.android.deviceId

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.security.CryptoSharedPreference
import java.util.UUID

object DeviceIdManager {
    private const val KEY_DEVICE_ID = "device_id"

    /** A random id made on first use and kept, so the device keeps it. */
    @Synchronized
    fun getDeviceId(): String {
        val sp = CryptoSharedPreference(MSDK.application, "msdk_device").getSharedPreferences()
        return sp.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { sp.edit().putString(KEY_DEVICE_ID, it).apply() }
    }
}
