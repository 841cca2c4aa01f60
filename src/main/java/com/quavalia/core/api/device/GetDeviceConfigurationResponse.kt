/*
 * Serializable response holding one DeviceConfigurationDto in its device property.
 */
package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

@Serializable
data class GetDeviceConfigurationResponse(
    val device: DeviceConfigurationDto,
)
