/*
 * Serializable username and password pair, both required, non-null strings when decoded.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String
)
