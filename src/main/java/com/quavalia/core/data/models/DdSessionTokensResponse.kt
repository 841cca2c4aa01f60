package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

/**
 * Session tokens: access token and refresh token with their expiry times.
 */
@Serializable
data class DdSessionTokensResponse(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAt: String,
    val refreshTokenExpiresAt: String,
)
