package com.quavalia.core.data.settings

import android.content.SharedPreferences
import com.quavalia.core.domain.settings.DeviceToggleStore

/**
 * SharedPreferences-backed [DeviceToggleStore]. Reads and writes
 * survive process death via Android's SharedPreferences. Writes are
 * applied asynchronously; both toggles default to false.
 */
class SharedPreferencesDeviceToggleStore(
    private val preferences: SharedPreferences,
) : DeviceToggleStore {
    /**
     * Read from preferences on every access, so no cached copy can go stale.
     */
    override var livenessEnabled: Boolean
        get() = preferences.getBoolean(KEY_LIVENESS_ENABLED, false)
        set(value) {
            // apply() returns before the disk write; reads in this process see the new value
            // immediately.
            preferences.edit().putBoolean(KEY_LIVENESS_ENABLED, value).apply()
        }

    override var flashEnabled: Boolean
        get() = preferences.getBoolean(KEY_FLASH_ENABLED, false)
        set(value) {
            preferences.edit().putBoolean(KEY_FLASH_ENABLED, value).apply()
        }
}
