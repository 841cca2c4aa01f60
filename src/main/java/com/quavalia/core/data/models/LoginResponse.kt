/*
 * Serializable wrapper around one required session token string.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val sessionToken: String
)
