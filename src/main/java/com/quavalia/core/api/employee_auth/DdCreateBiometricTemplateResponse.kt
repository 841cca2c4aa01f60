/*
 * Serializable response whose only field is a public id string.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

@Serializable
data class DdCreateBiometricTemplateResponse(
    val publicId: String,
)
