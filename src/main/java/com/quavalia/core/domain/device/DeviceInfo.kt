package com.quavalia.core.domain.device

/**
 * Device information data class for telemetry.
 */
data class DeviceInfo(
    val make: String,
    val model: String,
    val platform: String,
    val platformVersion: String,
    val clientVersion: String,
)
