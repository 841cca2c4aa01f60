package com.quavalia.core.data.mappers

import com.quavalia.core.data.models.DeviceActivationResultDto
import com.quavalia.core.domain.device.DeviceActivationResult

/**
 * Maps the full device activation result to its DTO.
 */
fun DeviceActivationResult.toDto(): DeviceActivationResultDto = DeviceActivationResultDto(
    device = device.toDto(),
    credentials = credentials.toDto(),
)

/**
 * Maps the full device activation result DTO to its domain model.
 */
fun DeviceActivationResultDto.fromDto(): DeviceActivationResult = DeviceActivationResult(
    device = device.fromDto(),
    credentials = credentials.fromDto(),
)
