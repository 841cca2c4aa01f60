package com.quavalia.feature.settings.presentation

/**
 * Which supervisor-PIN-gated debug action the settings screen asked for.
 */
internal enum class BiometricDebugPinRequest {
    Enable,
    Disable,
    Share,
}
