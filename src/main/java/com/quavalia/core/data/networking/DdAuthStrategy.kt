package com.quavalia.core.data.networking

import com.quavalia.core.data.models.DdRefreshSessionRequest
import com.quavalia.core.data.models.DdSessionTokensResponse
import com.quavalia.core.domain.DdTokenStorage
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.events.LockoutReason

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import timber.log.Timber

/**
 * Bearer token strategy for the DD device API.
 *
 * [refreshTokens] exchanges the stored `refreshToken` at `/v1/device/auth/refresh-session`
 * and stores both rotated tokens with their expiries. A missing or rejected refresh token is
 * **terminal**: it posts [AppEvent.DeviceLockedOut] so the device has to re-enroll.
 */
class DdAuthStrategy(
  private val tokenStorage: DdTokenStorage,
  private val eventBus: EventBus,
) : AuthStrategy {

  override suspend fun loadTokens(): BearerTokens? {
    // With no stored access token nothing is loaded, so requests go out without a bearer header.
    val accessToken = tokenStorage.getAccessToken() ?: return null
    // refreshTokens reads the refresh token from storage again and does not use this value.
    val refreshToken = tokenStorage.getRefreshToken().orEmpty()
    return BearerTokens(accessToken, refreshToken)
  }

  override suspend fun refreshTokens(client: HttpClient): BearerTokens? {
    val refreshToken = tokenStorage.getRefreshToken()
    if (refreshToken.isNullOrBlank()) {
      // Nothing to refresh with. Terminal.
      Timber.e("DD refresh: no stored refresh token; re-enrollment required")
      eventBus.post(AppEvent.DeviceLockedOut(LockoutReason.ReEnrollRequired))
      return null
    }

    val response: HttpResponse = try {
      client.post {
        url(constructRoute("/v1/device/auth/refresh-session"))
        contentType(ContentType.Application.Json)
        setBody(DdRefreshSessionRequest(refreshToken))
      }
    } catch (e: CancellationException) {
      // Rethrown so coroutine cancellation propagates instead of being logged and treated as a
      // transient failure.
      throw e
    } catch (e: Exception) {
      // Request failure is transient, not a terminal lockout.
      Timber.e("DD refresh failed (transient): ${e.message}")
      return null
    }

    // Every non-success branch returns null. Only 400, 401 and 403 post a lockout, while 429 and
    // other statuses leave the stored credentials in place.
    return when {
      response.status.isSuccess() -> {
        // The body is parsed before any write, so a parse failure throws out of this method and
        // the stored tokens stay untouched.
        val body = response.body<DdSessionTokensResponse>()
        tokenStorage.setAccessToken(body.accessToken)
        // The refresh token rotates, so the new one must replace the old one for the next refresh.
        tokenStorage.setRefreshToken(body.refreshToken)
        tokenStorage.setAccessTokenExpiry(body.accessTokenExpiresAt)
        tokenStorage.setRefreshTokenExpiry(body.refreshTokenExpiresAt)
        BearerTokens(body.accessToken, body.refreshToken)
      }
      // Throttled: keep the stored credentials and retry later.
      response.status == HttpStatusCode.TooManyRequests -> {
        Timber.e("DD refresh throttled (429); will retry")
        null
      }
      // Explicit rejection of the refresh credential → re-enroll.
      response.status == HttpStatusCode.BadRequest ||
        response.status == HttpStatusCode.Unauthorized ||
        response.status == HttpStatusCode.Forbidden -> {
        Timber.e("DD refresh token rejected (${response.status}); re-enrollment required")
        eventBus.post(AppEvent.DeviceLockedOut(LockoutReason.ReEnrollRequired))
        null
      }
      // Any other status (e.g. 5xx): transient — keep creds, retry later.
      else -> {
        Timber.e("DD refresh failed (transient, status ${response.status}); will retry")
        null
      }
    }
  }
}
