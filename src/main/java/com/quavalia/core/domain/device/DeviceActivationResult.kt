package com.quavalia.core.domain.device

/**
 * Result of a device activation: the device configuration and its credentials.
 */
data class DeviceActivationResult(
    val device: DeviceConfiguration,
    val credentials: DeviceCredentials,
)
