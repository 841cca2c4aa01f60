package com.quavalia.core.domain.device

/**
 * Device configuration data class holding the device's configuration fields.
 */
data class DeviceConfiguration(
    val description: String,
    val supervisorFeaturesEnabled: Boolean,
    val supervisorFeaturesLocked: Boolean,
    val supervisorPin: String,
    val clockStateEditEnabled: Boolean = false,
    val employeeIds: List<String>,
    val featureFlags: Map<String, Boolean> = emptyMap(),
)
