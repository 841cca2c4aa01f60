/*
 * Upload body for one template; the mapper fills both data fields with Base64 text.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

@Serializable
data class CreateSingleBiometricTemplateRequest(
    val templateType: String,
    val templateData: String,
    val rawImageData: String
)
