package com.quavalia.feature.activation.data.enroll

import com.quavalia.core.data.models.DdEnrollRequest
import com.quavalia.core.data.models.DdSessionTokensResponse
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import timber.log.Timber

/**
 * Ktor-backed enrollment data source. POSTs the enrollment code to
 * `{baseUrl}/v1/device/auth/enroll` and maps the [DdSessionTokensResponse]
 * on a 2xx. Any non-2xx / network / parse error maps to
 * [DataError.Network.UNKNOWN].
 *
 * Cancellation is re-thrown to keep coroutine structured concurrency intact.
 */
class KtorDdEnrollDataSource(
    private val httpClient: HttpClient,
) {
    suspend fun enroll(
        baseUrl: String,
        enrollmentCode: String,
    ): Result<DdSessionTokensResponse, DataError.Network> {
        val url = baseUrl.trimEnd('/') + "/v1/device/auth/enroll"
        return try {
            val response = httpClient.post(url) {
                setBody(DdEnrollRequest(enrollmentCode))
            }
            // Checked before decoding, so error bodies are never parsed as tokens.
            if (!response.status.isSuccess()) {
                Timber.e("DD enroll failed: HTTP ${response.status}")
                return Result.Error(DataError.Network.UNKNOWN)
            }
            val body = response.body<DdSessionTokensResponse>()
            Result.Success(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures to decode the response body also end up here.
            Timber.e(e, "DD enroll request failed")
            Result.Error(DataError.Network.UNKNOWN)
        }
    }
}
