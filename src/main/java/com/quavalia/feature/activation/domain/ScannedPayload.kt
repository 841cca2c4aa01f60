package com.quavalia.feature.activation.domain

/**
 * A QR/manual-entry payload classified into something actionable.
 */
sealed interface ScannedPayload {
    /** A DD_CONNECT activation code with its base URL. */
    data class DdConnect(val baseUrl: String, val code: String) : ScannedPayload

    /** An RC activation token. */
    data class RcV2(val token: String) : ScannedPayload

    /** An offline activation token. */
    data class RcOffline(val token: String) : ScannedPayload

    /** Anything we cannot map to a known actionable shape. */
    data object Unrecognized : ScannedPayload
}
