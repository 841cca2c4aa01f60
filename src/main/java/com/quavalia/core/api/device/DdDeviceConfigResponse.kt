/*
 * Serializable payload whose fields all have defaults, so absent JSON fields decode to empty
 * values.
 */
package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

@Serializable
data class DdDeviceConfigResponse(
    val description: String = "",
    val deviceSettings: List<DdDeviceSettingDto> = emptyList(),
    val featureFlags: List<DdFeatureFlagDto> = emptyList(),
)
