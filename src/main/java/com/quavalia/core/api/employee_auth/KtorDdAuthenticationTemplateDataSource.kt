/*
 * Implements the remote authentication-template data source on top of a Ktor HttpClient. Each
 * public method builds a request object and posts it as JSON to a route from constructRoute. The
 * call runs through safeCall, which turns thrown exceptions into network errors and hands the
 * response to responseToResult for the status check and body decoding. Successful bodies are then
 * mapped to domain values, and errors pass through unchanged.
 */
package com.quavalia.core.api.employee_auth

import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.toISOString
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.RemoteAuthenticationTemplateDataSource
import com.quavalia.core.domain.employee_auth.SyncTemplatesResult
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException

class KtorDdAuthenticationTemplateDataSource(
    private val httpClient: HttpClient
) : RemoteAuthenticationTemplateDataSource {

    /**
     * Only the server's publicId reaches the caller; the rest of the create response is dropped.
     */
    override suspend fun createSingleTemplate(template: AuthenticationTemplate): Result<String, DataError.Network> {
        val request = template.toDdCreateRequest()
        val result = safeCall<DdCreateBiometricTemplateResponse> {
            httpClient.post {
                url(constructRoute("/v1/device/biometric-template"))
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }
        // The error is rewrapped rather than returned as is, because the success type changes from
        // the response object to String.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.publicId)
        }
    }

    override suspend fun syncEmployeeTemplates(
        employeeId: String,
        since: ZonedDateTime?,
        unsynchronized: List<AuthenticationTemplate>,
        deletedIds: List<String>
    ): Result<SyncTemplatesResult, DataError.Network> {
        // The arguments are positional, so their order must match the constructor; a null since
        // becomes a null timestamp in the request.
        val request = DdSyncBiometricTemplatesRequest(
            employeeId,
            since?.toISOString(),
            unsynchronized.map { it.toDdTemplatePayload() },
            deletedIds,
        )
        val result = safeCall<DdSyncBiometricTemplatesResponse> {
            httpClient.post {
                url(constructRoute("/v1/device/biometric-template/sync"))
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }

        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> {
                val syncResponse = result.data
                // Templates that toAuthenticationTemplateOrNull rejects are dropped by mapNotNull,
                // so newTemplates can be shorter than the server's list, while the other fields
                // are copied as received.
                Result.Success(
                    SyncTemplatesResult(
                        serverIds = syncResponse.saveResults,
                        newTemplates = syncResponse.templates.mapNotNull { dto -> dto.toAuthenticationTemplateOrNull() },
                        deletedIds = syncResponse.deletedIds,
                        syncedAt = syncResponse.syncedAt
                    )
                )
            }
        }
    }

    // Runs the request and maps transport/serialization failures to network errors;
    // cancellation is rethrown.
    private suspend inline fun <reified T> safeCall(execute: () -> HttpResponse): Result<T, DataError.Network> {
        return try {
            // Because execute is a lambda of an inline function, the suspending post call can run
            // inside it even though its type is not suspend.
            val response = execute()
            responseToResult<T>(response)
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
    }

    // 2xx responses are decoded into T, anything else becomes a network error.
    private suspend inline fun <reified T> responseToResult(response: HttpResponse): Result<T, DataError.Network> {
        // For example, a 204 still counts as success and its body is decoded, while 199 or 300 go
        // to toNetworkError.
        return if (response.status.value in 200..299) {
            Result.Success(response.body<T>())
        } else {
            Result.Error(response.toNetworkError())
        }
    }
}
