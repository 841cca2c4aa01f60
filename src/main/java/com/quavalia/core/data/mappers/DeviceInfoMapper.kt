package com.quavalia.core.data.mappers

import com.quavalia.core.data.models.DeviceInfoDto
import com.quavalia.core.domain.device.DeviceInfo

/**
 * Maps device info domain to DTO.
 */
fun DeviceInfo.toDto(): DeviceInfoDto = DeviceInfoDto(
    make = make,
    model = model,
    platform = platform,
    platformVersion = platformVersion,
    clientVersion = clientVersion,
)

/**
 * Maps device info DTO to domain.
 */
fun DeviceInfoDto.fromDto(): DeviceInfo = DeviceInfo(
    make = make,
    model = model,
    platform = platform,
    platformVersion = platformVersion,
    clientVersion = clientVersion,
)
