/*
 * Sets up the app's networking. build publishes the base-URL lookup that constructRoute reads, so
 * it must run before any route is built. It then creates an authenticated client whose token
 * refresh goes through a separate plain client, and both clients share the same lenient JSON
 * decoding.
 */
package com.quavalia.core.data.networking

import com.quavalia.core.domain.backend.BaseUrlProvider

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

/**
 * Builds the app's Ktor [HttpClient] (OkHttp engine, JSON content negotiation).
 *
 * Requests carry the bearer tokens of [authStrategy]; a 401 makes the client ask [authStrategy] for
 * new tokens and retry once. The token exchange itself runs on a second client without auth, so a
 * rejected refresh cannot trigger another refresh. [constructRoute] builds every URL from the base
 * URL of [baseUrlProvider]. A successful response whose content type is not JSON throws
 * [InvalidContentTypeException].
 */
class HttpClientFactory(
    private val authStrategy: AuthStrategy,
    private val baseUrlProvider: BaseUrlProvider,
) {

    fun build(): HttpClient {
        // This is a bound reference, so every route reads the provider's current base URL; calling
        // build again replaces the resolver.
        ApiBaseUrl.resolver = baseUrlProvider::get
        // This client also has no timeout plugin and no response validator.
        val tokenClient = HttpClient(OkHttp) { installJson() }
        return HttpClient(OkHttp) {
            installJson()
            // No limits are set here; requests can set their own through the plugin.
            install(HttpTimeout)
            install(Auth) {
                bearer {
                    loadTokens { authStrategy.loadTokens() }
                    // Runs after a 401, and the returned tokens are the ones used for the retried
                    // request.
                    refreshTokens { authStrategy.refreshTokens(tokenClient) }
                }
            }
            HttpResponseValidator {
                validateResponse { response ->
                    val contentType = response.contentType()
                    // Only successful responses that declare a non-JSON type throw; a missing
                    // content type or an error status passes through for the caller to map.
                    if (response.status.isSuccess() && contentType != null &&
                        !contentType.match(ContentType.Application.Json)
                    ) {
                        throw InvalidContentTypeException()
                    }
                }
            }
        }
    }

    /**
     * Both clients use this, so token responses and API responses decode alike.
     */
    private fun HttpClientConfig<OkHttpConfig>.installJson() {
        install(ContentNegotiation) {
            json(
                Json {
                    // Response fields missing from the models are skipped instead of failing decoding.
                    ignoreUnknownKeys = true
                },
            )
        }
    }
}
