package com.quavalia.core.data.networking

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.http.HttpStatusCode
import io.ktor.util.AttributeKey
import io.ktor.util.InternalAPI
import io.ktor.util.KtorDsl
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

@OptIn(InternalAPI::class)
@KtorDsl
class TokenAuth private constructor(
    private val tokenProvider: suspend () -> String?,
    private val refreshTokens: suspend (block: HttpClient) -> Unit,
) {
    /**
     * Serialises token reads and refreshes, so a read waits until a running refresh ends. Mutex is
     * not reentrant, so requests that the refresh itself sends through this client, marked by
     * [Refreshing], neither wait for it nor refresh again.
     */
    private val mutex = Mutex()

    private class Refreshing : AbstractCoroutineContextElement(Refreshing) {
        companion object : CoroutineContext.Key<Refreshing>
    }

    companion object Plugin : HttpClientPlugin<TokenAuthConfig, TokenAuth> {

        private const val AUTHORIZATION = "Authorization"

        override val key = AttributeKey<TokenAuth>("TokenAuth")

        // A 401 on a request carrying this key is returned as-is, so each call gets at most one
        // refresh and one retry.
        val AuthCircuitBreaker = AttributeKey<Unit>("auth-request")

        override fun prepare(block: TokenAuthConfig.() -> Unit): TokenAuth {
            val config = TokenAuthConfig().apply(block)
            // Throws if the block never set tokenProvider.
            return TokenAuth(config.tokenProvider, config.refreshTokens)
        }

        override fun install(plugin: TokenAuth, scope: HttpClient) {
            // Add authn header to each outgoing request
            scope.requestPipeline.intercept(HttpRequestPipeline.State) {
                // A null token sends the request with no Authorization header.
                (if (coroutineContext[Refreshing] != null) plugin.tokenProvider() else plugin.mutex.withLock {
                    plugin.tokenProvider()
                })?.let {
                    Timber.d("Using existing session token to execute request")
                    context.headers.append(AUTHORIZATION, it)
                }
            }

            scope.plugin(HttpSend).intercept { originalRequest ->
                val originalCall = execute(originalRequest)

                // Bail out if this isn't an authn response
                if (originalCall.response.status != HttpStatusCode.Unauthorized ||
                    originalCall.request.attributes.contains(AuthCircuitBreaker) ||
                    currentCoroutineContext()[Refreshing] != null) {
                    // Only a first 401 goes on to the refresh and retry.
                    return@intercept originalCall
                }

                // Response is a failed authn response
                // This will only happen for failed requests
                if (originalCall.response.status == HttpStatusCode.Unauthorized) {
                    Timber.d("Original call failed with 401 Unauthorized")

                    // Clone the original request
                    val newRequest = HttpRequestBuilder()
                    // The copy keeps the caller's execution context, so cancelling the caller also
                    // cancels the retry.
                    newRequest.takeFromWithExecutionContext(originalRequest)
                    newRequest.headers.remove(AUTHORIZATION)

                    // Refresh the tokens
                    plugin.mutex.withLock {
                        Timber.d("Refreshing session token")
                        // Each 401 runs its own refresh; the lock only runs them one at a time.
                        withContext(Refreshing()) { plugin.refreshTokens(scope) }
                    }

                    // Attempt to re-inject the Authorization header
                    plugin.mutex.withLock {
                        plugin.tokenProvider()
                    }?.let {
                        Timber.d("Re-executing request with session token")
                        newRequest.headers.append(AUTHORIZATION, it)
                    }

                    // Add circuit breaker attrbute in order to detect if this is a repeat offender (consumer should not be attempting
                    // to do an unauth ed call in the first place
                    newRequest.attributes.put(AuthCircuitBreaker, Unit)

                    // Retry the original call with new tokens
                    val newCall = execute(newRequest)

                    // Returned whatever its status.
                    return@intercept newCall
                }

                originalCall
            }
        }
    }
}
