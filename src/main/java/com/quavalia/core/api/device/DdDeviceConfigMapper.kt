/*
 * Turns a device configuration response into the domain DeviceConfiguration, reading supervisor
 * and clock switches from its key/value settings list.
 */
package com.quavalia.core.api.device

import com.quavalia.core.domain.device.DeviceConfiguration

private const val KEY_CLOCK_STATE_EDIT_ENABLED = "clock.state-edit.enabled"
private const val KEY_SUPERVISOR_ENABLED = "supervisor.enabled"
private const val KEY_SUPERVISOR_LOCKED = "supervisor.locked"

private const val KEY_SUPERVISOR_PIN = "supervisor.pin"

fun DdDeviceConfigResponse.toDeviceConfiguration(): DeviceConfiguration {
    // If a key repeats, associate keeps the last value; booleans parse only exact "true" or
    // "false", so "TRUE" or a missing key yields false.
    val settings = deviceSettings.associate { it.key to it.value }
    return DeviceConfiguration(
        description = description,
        supervisorFeaturesEnabled = settings[KEY_SUPERVISOR_ENABLED]?.toBooleanStrictOrNull() ?: false,
        supervisorFeaturesLocked = settings[KEY_SUPERVISOR_LOCKED]?.toBooleanStrictOrNull() ?: false,
        supervisorPin = settings[KEY_SUPERVISOR_PIN] ?: "",
        clockStateEditEnabled = settings[KEY_CLOCK_STATE_EDIT_ENABLED]?.toBooleanStrictOrNull() ?: false,
        employeeIds = emptyList(),
        featureFlags = featureFlags.associate { it.key to it.value },
    )
}
