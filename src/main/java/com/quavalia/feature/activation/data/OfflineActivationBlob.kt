package com.quavalia.feature.activation.data

import kotlinx.serialization.Serializable

/**
 * Decoded form of an offline activation QR blob.
 */
@Serializable
data class OfflineActivationBlob(
    val code: String,
    val offline: Boolean,
    val accountName: String,
    val deviceName: String,
    val baseUrl: String = "",
)
