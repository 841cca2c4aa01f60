package com.quavalia.core.data.mappers

import com.quavalia.core.data.models.DeviceCredentialsDto
import com.quavalia.core.domain.device.DeviceCredentials

/**
 * Maps device credentials domain to DTO.
 */
fun DeviceCredentials.toDto(): DeviceCredentialsDto = DeviceCredentialsDto(
    username = username,
    password = password,
)

/**
 * Maps device credentials DTO to domain.
 */
fun DeviceCredentialsDto.fromDto(): DeviceCredentials = DeviceCredentials(
    username = username,
    password = password,
)
