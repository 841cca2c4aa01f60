/*
 * Serializable activation reply pairing device configuration with credentials; neither field has a
 * default, so decoding needs both present.
 */
package com.quavalia.feature.activation.data

import com.quavalia.core.data.models.DeviceConfigurationDto
import com.quavalia.core.data.models.DeviceCredentialsDto
import kotlinx.serialization.Serializable

@Serializable
data class ActivateDeviceResponse(
    val device: DeviceConfigurationDto,
    val credentials: DeviceCredentialsDto
)
