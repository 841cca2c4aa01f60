/*
 * Serializable transport shape for a device's configuration, turned into the domain type by
 * fromDto.
 */
package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceConfigurationDto(
    val description: String,
    val supervisorFeaturesEnabled: Boolean,
    val supervisorFeaturesLocked: Boolean,
    val supervisorPin: String,
    val employeeIds: List<String>
)
