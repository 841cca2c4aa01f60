package com.quavalia.core.domain.device

/**
 * Credentials the device signs in with.
 */
data class DeviceCredentials(
    val username: String,
    val password: String,
)
