package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

/**
 * Serializable DTO for biometric template records.
 */
@Serializable
data class DdBiometricTemplateDto(
    val publicId: String? = null,
    /** Public id of the owning employee. */
    val employeePublicId: String = "",
    val templateType: String = "",
    val templateData: String = "",
    val rawImageData: String = "",
    val modifiedAt: String = "",
    val deletedAt: String? = null,
)
