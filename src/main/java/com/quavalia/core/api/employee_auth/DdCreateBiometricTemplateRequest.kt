/*
 * Serializable payload tying an employee public id to template type, template data and raw image
 * strings.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

@Serializable
data class DdCreateBiometricTemplateRequest(
    val employeePublicId: String,
    val templateType: String,
    val templateData: String,
    val rawImageData: String,
)
