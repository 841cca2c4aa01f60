/*
 * Installs the TokenAuth plugin on a client, configured by the given block.
 */
package com.quavalia.core.data.networking

import io.ktor.client.HttpClientConfig

fun HttpClientConfig<*>.TokenAuth(
    block: TokenAuthConfig.() -> Unit) {
    install(TokenAuth.Plugin, block)
}
