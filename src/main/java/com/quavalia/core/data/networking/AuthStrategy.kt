package com.quavalia.core.data.networking

import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.providers.BearerTokens

/**
 * Bearer-token store and refresh hook.
 */
interface AuthStrategy {

    /**
     * Returns the current bearer tokens, or `null` if the user is unauthenticated.
     */
    suspend fun loadTokens(): BearerTokens?

    /**
     * Performs the refresh-token exchange with [client] and returns the newly
     * issued tokens.
     */
    suspend fun refreshTokens(client: HttpClient): BearerTokens?
}
