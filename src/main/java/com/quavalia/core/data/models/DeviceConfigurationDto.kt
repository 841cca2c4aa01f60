/*
 * Carries one device's settings as a serializable value.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

/**
 * When decoding, an absent clockStateEditEnabled or featureFlags becomes false or an empty map,
 * and every other field is required.
 */
@Serializable
data class DeviceConfigurationDto(
    val description: String,
    val supervisorFeaturesEnabled: Boolean,
    val supervisorFeaturesLocked: Boolean,
    val supervisorPin: String,
    val clockStateEditEnabled: Boolean = false,
    val employeeIds: List<String>,
    val featureFlags: Map<String, Boolean> = emptyMap(),
)
