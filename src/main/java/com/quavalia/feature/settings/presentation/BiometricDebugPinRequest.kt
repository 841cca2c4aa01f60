package com.quavalia.feature.settings.presentation

/**
 * Private, so only code in this file can refer to these values.
 */
private enum class BiometricDebugPinRequest {
    Enable,
    Disable,
    Share,
}
