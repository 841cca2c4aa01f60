package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

/**
 * Configuration DTO for v1 devices.
 * Holds the account, device and user identifiers plus the device credentials.
 */
@Serializable
data class DeviceProvisioningConfigV1Dto(
    override val configVersion: Int,
    val accountId: String,
    val deviceId: String,
    val userId: String,
    val username: String,
    val password: String,
) : DeviceProvisionConfigDto()
