/*
 * Turns provisioning config DTOs into domain configs by copying the four V1 fields unchanged. The
 * base-typed overload checks the runtime type and throws IllegalArgumentException for anything
 * other than the V1 DTO.
 */
package com.quavalia.integration.mdm

import com.quavalia.core.domain.mdm.DeviceProvisioningConfig
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV1

fun DeviceProvisionConfigDto.fromDto(): DeviceProvisioningConfig {
    return when (this) {
        is DeviceProvisioningConfigV1Dto -> DeviceProvisioningConfigV1(
            configVersion = configVersion,
            accountId = accountId,
            deviceId = deviceId,
            activationToken = activationToken
        )
        else -> throw IllegalArgumentException("Invalid/unsupported device provisioning configuration")
    }
}

/**
 * Kotlin resolves extensions by static type, so a caller holding a V1-typed reference gets this
 * overload and its narrower V1 return type.
 */
fun DeviceProvisioningConfigV1Dto.fromDto(): DeviceProvisioningConfigV1 {
    return DeviceProvisioningConfigV1(
        configVersion = configVersion,
        accountId = accountId,
        deviceId = deviceId,
        activationToken = activationToken
    )
}
