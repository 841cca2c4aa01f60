package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

/**
 * Serializable payload carrying a biometric template; all fields are required.
 */
@Serializable
data class DdBiometricTemplatePayload(
    val templateType: String,
    val templateData: String,
    val rawImageData: String,
)
