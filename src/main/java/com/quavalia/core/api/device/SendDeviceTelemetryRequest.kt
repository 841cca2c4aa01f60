/*
 * Serializable request body that wraps a single DeviceInfoDto as its deviceInfo property.
 */
package com.quavalia.core.api.device

import com.quavalia.core.data.models.DeviceInfoDto
import kotlinx.serialization.Serializable

@Serializable
data class SendDeviceTelemetryRequest(
    val deviceInfo: DeviceInfoDto,
)
