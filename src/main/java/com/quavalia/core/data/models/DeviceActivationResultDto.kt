/*
 * Serializable result pairing a DeviceConfigurationDto with a DeviceCredentialsDto.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class DeviceActivationResultDto(
    val device: DeviceConfigurationDto,
    val credentials: DeviceCredentialsDto,
)
