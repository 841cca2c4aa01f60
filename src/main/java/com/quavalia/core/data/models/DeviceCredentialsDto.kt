/*
 * Pairs a device's username and password; decoding requires both fields.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCredentialsDto(
    val username: String,
    val password: String,
)
