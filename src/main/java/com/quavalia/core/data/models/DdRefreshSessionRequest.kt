/*
 * Module-internal request body carrying a refresh token, serialized with kotlinx serialization.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

@Serializable
internal data class DdRefreshSessionRequest(
    val refreshToken: String,
)
