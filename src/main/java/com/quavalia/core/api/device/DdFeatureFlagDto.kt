package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

/**
 * A feature flag evaluated for this device.
 *
 * @param key Feature flag identifier.
 * @param value Evaluated flag value for this device.
 */
@Serializable
data class DdFeatureFlagDto(
    val key: String,
    val value: Boolean,
)
