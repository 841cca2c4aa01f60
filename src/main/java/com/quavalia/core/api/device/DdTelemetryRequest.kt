package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

/**
 * Device telemetry request body.
 *
 * @param make Device manufacturer.
 * @param model Device model name.
 * @param platform Client platform label.
 * @param platformVersion OS version string.
 * @param clientVersion Application version.
 */
@Serializable
data class DdTelemetryRequest(
    val make: String,
    val model: String,
    val platform: String,
    val platformVersion: String,
    val clientVersion: String,
)
