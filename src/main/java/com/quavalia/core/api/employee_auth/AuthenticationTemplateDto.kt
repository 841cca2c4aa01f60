/*
 * Serializable wire form of a stored template; templateData and rawImageData carry Base64 text,
 * and _id may be null.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationTemplateDto(
    val _id: String?,
    val employeeId: String,
    val templateType: String,
    val templateData: String,
    val rawImageData: String,
    val modifiedAt: String
)
