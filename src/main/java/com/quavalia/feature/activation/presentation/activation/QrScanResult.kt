package com.quavalia.feature.activation.presentation.activation

/**
 * value is the decoded QR text when success is true, otherwise an error message.
 */
data class QrScanResult(
    val success: Boolean,
    val value: String
)
