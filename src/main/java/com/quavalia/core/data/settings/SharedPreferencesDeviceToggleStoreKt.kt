@file:JvmName("SharedPreferencesDeviceToggleStoreKt")

package com.quavalia.core.data.settings

/**
 * SharedPreferences file + key names used by
 * [SharedPreferencesDeviceToggleStore].
 *
 * `internal const` inlines the strings at the use sites.
 */
internal const val DEVICE_TOGGLES_FILE: String = "device_toggles"

/**
 * Renaming a key orphans stored values, and existing devices fall back to false.
 */
internal const val KEY_LIVENESS_ENABLED: String = "livenessEnabled"

internal const val KEY_FLASH_ENABLED: String = "flashEnabled"
