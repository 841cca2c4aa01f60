package com.quavalia.feature.activation.presentation.activation

/**
 * User actions on the activation screen.
 */
sealed interface ActivationAction {
    /**
     * A QR code was read by the camera analyzer; [result] holds its text or the scan error.
     */
    data class QrScanned(val result: QrScanResult) : ActivationAction
}
