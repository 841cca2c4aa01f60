package com.quavalia.core.data.mappers

import com.quavalia.core.data.models.DeviceConfigurationDto
import com.quavalia.core.domain.device.DeviceConfiguration

/**
 * Maps device configuration domain to DTO.
 */
fun DeviceConfiguration.toDto(): DeviceConfigurationDto = DeviceConfigurationDto(
    description = description,
    supervisorFeaturesEnabled = supervisorFeaturesEnabled,
    supervisorFeaturesLocked = supervisorFeaturesLocked,
    supervisorPin = supervisorPin,
    clockStateEditEnabled = clockStateEditEnabled,
    employeeIds = employeeIds,
    featureFlags = featureFlags,
)

/**
 * Maps device configuration DTO to domain.
 */
fun DeviceConfigurationDto.fromDto(): DeviceConfiguration = DeviceConfiguration(
    description = description,
    supervisorFeaturesEnabled = supervisorFeaturesEnabled,
    supervisorFeaturesLocked = supervisorFeaturesLocked,
    supervisorPin = supervisorPin,
    clockStateEditEnabled = clockStateEditEnabled,
    employeeIds = employeeIds,
    featureFlags = featureFlags,
)
