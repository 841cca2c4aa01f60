/*
 * Keeps HTTP requests authorized with a stored session token, and gets a new token by logging in
 * again with saved credentials. It does not use a refresh token. loadTokens returns whatever token
 * is in SessionStorage. refreshTokens posts the saved username and password to the session route
 * and turns the outcome or any exception into a Result. On success it writes the new token back to
 * storage and announces it on the EventBus. On failure it returns null.
 */
package com.quavalia.core.data.networking

import com.quavalia.core.data.models.LoginRequest
import com.quavalia.core.data.models.LoginResponse
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

import timber.log.Timber

class RcAuthStrategy(
    private val sessionStorage: SessionStorage,
    private val eventBus: EventBus
) : AuthStrategy {

    /**
     * Returns null when no token is stored; otherwise it wraps the token with an empty refresh
     * token, because renewal never reads one.
     */
    override suspend fun loadTokens(): BearerTokens? {
        val existingToken = sessionStorage.getSessionToken() ?: return null
        return BearerTokens(
            refreshToken = "",
            accessToken = existingToken
        )
    }

    override suspend fun refreshTokens(client: HttpClient): BearerTokens? {
        // Without saved credentials no login can be attempted, so the refresh gives up at once
        // with null.
        val existingCredentials = sessionStorage.getCredentials() ?: return null

        Timber.d("Found existing credentials, refreshing session token")
        val request = LoginRequest(
            username = existingCredentials.username,
            password = existingCredentials.password
        )

        val result = try {
            val response = client.post(constructRoute("/session")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Only 2xx replies are parsed as LoginResponse; a 401, for example, becomes a
            // Result.Error through toNetworkError.
            if (response.status.value in 200..299) {
                Result.Success(response.body<LoginResponse>())
            } else {
                Result.Error(response.toNetworkError())
            }
        } catch (e: UnresolvedAddressException) {
            e.printStackTrace()
            Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: SerializationException) {
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: JsonConvertException) {
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: NoTransformationFoundException) {
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: InvalidContentTypeException) {
            e.printStackTrace()
            Result.Error(DataError.Network.SERVER_ERROR)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(DataError.Network.UNKNOWN)
        }

        return when (result) {
            is Result.Error -> {
                // Every failure ends here, logged and returned as null.
                Timber.e("Failed to refresh session token: ${result.error}")
                null
            }
            is Result.Success -> {
                Timber.d("Successfully refreshed session token")
                val newSessionToken = result.data.sessionToken
                // The token is persisted before the event is posted, so later loadTokens calls
                // return the new value.
                sessionStorage.setSessionToken(newSessionToken)
                eventBus.post(AppEvent.SessionTokenRefreshed(newSessionToken))
                BearerTokens(
                    refreshToken = "",
                    accessToken = newSessionToken
                )
            }
        }
    }
}
