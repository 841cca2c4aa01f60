/*
 * Converts the provisioning payload into the domain DeviceProvisioningConfigV1 type.
 */
package com.quavalia.core.api.device

import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV1

/**
 * Fields pass through unchanged, and configVersion is not checked here.
 */
public fun DeviceProvisionConfigDto.fromDto(): DeviceProvisioningConfigV1 = DeviceProvisioningConfigV1(
    configVersion = configVersion,
    accountId = accountId,
    deviceId = deviceId,
    username = username,
    password = password,
    userId = userId
)
