/*
 * Serializable body that wraps a single DeviceInfoDto for device activation.
 */
package com.quavalia.feature.activation.data

import com.quavalia.core.data.models.DeviceInfoDto
import kotlinx.serialization.Serializable

@Serializable
data class ActivateDeviceRequest(val deviceInfo: DeviceInfoDto)
