/*
 * Holds the callbacks that TokenAuth.prepare copies into the plugin.
 */
package com.quavalia.core.data.networking

import io.ktor.client.HttpClient

class TokenAuthConfig {
    /**
     * Must be set in the install block, or prepare throws.
     */
    lateinit var tokenProvider: suspend () -> String?

    var refreshTokens: suspend (HttpClient) -> Unit = { }
}
