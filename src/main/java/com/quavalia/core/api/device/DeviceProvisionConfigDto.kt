/*
 * Serializable provisioning payload with account, device and user identifiers, login credentials
 * and a version number.
 */
package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceProvisionConfigDto(
    val configVersion: Int,
    val accountId: String,
    val deviceId: String,
    val userId: String,
    val username: String,
    val password: String
)
