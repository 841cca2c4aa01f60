/*
 * Maps a device configuration payload field by field onto the domain DeviceConfiguration.
 */
package com.quavalia.core.api.device

import com.quavalia.core.domain.device.DeviceConfiguration

/**
 * Named arguments keep each value paired with its matching field.
 */
public fun DeviceConfigurationDto.fromDto(): DeviceConfiguration = DeviceConfiguration(
    description = description,
    supervisorFeaturesEnabled = supervisorFeaturesEnabled,
    supervisorFeaturesLocked = supervisorFeaturesLocked,
    supervisorPin = supervisorPin,
    employeeIds = employeeIds
)
