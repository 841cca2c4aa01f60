/*
 * Converts template types to and from stored integer codes. Face maps to 1, so both directions
 * round-trip, and any other integer throws IllegalArgumentException.
 */
package com.quavalia.core.domain.employee_auth

fun AuthenticationTemplateType.fromAuthenticationTemplateType(): Int =
    when (this) {
        AuthenticationTemplateType.Face -> 1
        else -> throw IllegalArgumentException("Unsupported template type: $this")
    }

fun Int.toAuthenticationTemplateType(): AuthenticationTemplateType =
    when (this) {
        1 -> AuthenticationTemplateType.Face
        else -> throw IllegalArgumentException("Invalid template type: $this")
    }
