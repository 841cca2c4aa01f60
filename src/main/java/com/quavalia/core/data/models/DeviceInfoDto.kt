/*
 * Serializable record of device make, model, platform, platform version and client version
 * strings.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfoDto(
    val make: String,
    val model: String,
    val platform: String,
    val platformVersion: String,
    val clientVersion: String,
)
