/*
 * Translates AuthenticationTemplateType to and from the wire string used in DTOs and requests.
 */
package com.quavalia.core.api.employee_auth

import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType

fun AuthenticationTemplateType.toDto(): String {
    return when (this) {
        AuthenticationTemplateType.Face -> "face"
    }
}

fun String.toAuthenticationTemplateType(): AuthenticationTemplateType {
    return toAuthenticationTemplateTypeOrNull() ?: throw IllegalArgumentException("Invalid template type: $this")
}

fun String.toAuthenticationTemplateTypeOrNull(): AuthenticationTemplateType? {
    // Lowercasing first makes matching case-insensitive: "FACE" maps to Face, and any other string
    // maps to null.
    return when (this.lowercase()) {
        "face" -> AuthenticationTemplateType.Face
        else -> null
    }
}
