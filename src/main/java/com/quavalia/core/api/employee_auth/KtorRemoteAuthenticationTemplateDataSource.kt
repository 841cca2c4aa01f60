/*
 * Sends employee authentication templates to a remote server over Ktor HTTP and turns the replies
 * into domain results. Both methods take the same path: build a route and a JSON body from domain
 * templates with toCreateSingleRequest, POST it, decode a typed response on a 2xx status, and map
 * other statuses and thrown exceptions to DataError.Network values. The decoded response is then
 * reduced to domain values, either the created id or a SyncTemplatesResult. The injected
 * HttpClient is the only shared state, so the calls need no particular order.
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException

/**
 * Decoding with body depends on a serializer installed on the client; without one it throws
 * NoTransformationFoundException, which the catch blocks report as SERIALIZATION.
 */
class KtorRemoteAuthenticationTemplateDataSource(
    private val httpClient: HttpClient
) : RemoteAuthenticationTemplateDataSource {
    override suspend fun createSingleTemplate(template: AuthenticationTemplate): Result<String, DataError.Network> {
        // The employee id is appended without URL encoding, so an id "e1" gives
        // "/biometric-template/e1", which constructRoute then turns into the full URL.
        val route = "/biometric-template/" + template.employeeId
        val createRequest = template.toCreateSingleRequest()
        // Network and parsing failures are mapped to DataError.Network values; cancellation is rethrown
        val result: Result<CreateSingleBiometricTemplateResponse, DataError.Network> = try {
            val response = httpClient.post {
                url(constructRoute(route))
                contentType(ContentType.Application.Json)
                setBody(createRequest)
            }
            // Any status from 200 to 299 counts as success, so both 200 and 201 are decoded, while
            // a 404 or 500 goes to toNetworkError.
            if (response.status.value in 200..299) {
                Result.Success(response.body<CreateSingleBiometricTemplateResponse>())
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
        // The error is wrapped again because the intermediate result is typed on the response
        // class, not String. On success only the server-assigned id is kept.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.id)
        }
    }

    override suspend fun syncEmployeeTemplates(
        employeeId: String,
        since: ZonedDateTime?,
        unsynchronized: List<AuthenticationTemplate>,
        deletedIds: List<String>
    ): Result<SyncTemplatesResult, DataError.Network> {
        // A null since still adds the parameter, with an empty value. For employeeId "e1" and
        // since null the route is "/biometric-template/sync/e1?since=". Neither part is
        // URL-encoded.
        val route = "/biometric-template/sync/" + employeeId + "?since=" + since?.toISOString().orEmpty()
        // Each unsynchronized template is converted exactly as in createSingleTemplate, and the
        // deleted ids are passed through unchanged.
        val syncRequest = SyncBiometricTemplatesRequest(
            unsynchronized.map { it.toCreateSingleRequest() },
            deletedIds
        )
        // Network and parsing failures are mapped to DataError.Network values; cancellation is rethrown
        val result: Result<SyncBiometricTemplatesResponse, DataError.Network> = try {
            val response = httpClient.post {
                url(constructRoute(route))
                contentType(ContentType.Application.Json)
                setBody(syncRequest)
            }
            if (response.status.value in 200..299) {
                Result.Success(response.body<SyncBiometricTemplatesResponse>())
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
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> {
                val syncResponse = result.data
                Result.Success(
                    SyncTemplatesResult(
                        syncResponse.saveResults.map { it?.id },
                        syncResponse.templates.map { it.toAuthenticationTemplate() },
                        syncResponse.deletedIds
                    )
                )
            }
        }
    }
}
