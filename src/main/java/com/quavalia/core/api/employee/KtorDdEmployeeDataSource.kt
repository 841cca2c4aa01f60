/*
 * Fetches the allowed employees from the device employee endpoint and turns the outcome into a
 * Result. A non-initial call reads the stored sync cursor and sends it as the "since" query
 * parameter. An initial call, or one with no stored cursor, asks for the full list. Transport,
 * parsing and content-type failures become DataError.Network values. Only a successful response
 * advances the cursor to the server's syncedAt, so a failed call leaves the next incremental sync
 * where it was.
 */
package com.quavalia.core.api.employee

import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.DdSyncCursorStorage
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.RemoteEmployeeDataSource
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

/**
 * Ktor implementation of [RemoteEmployeeDataSource].
 * Supports incremental sync via query parameter.
 */
class KtorDdEmployeeDataSource(
    private val httpClient: HttpClient,
    private val cursorStorage: DdSyncCursorStorage
) : RemoteEmployeeDataSource {

    override suspend fun getAllowed(initialSync: Boolean): Result<List<Employee>, DataError.Network> {
        // An initial sync ignores any stored cursor so that the server returns everything.
        val since: String? = if (initialSync) null
        else cursorStorage.getSyncCursor(CURSOR_KEY)
        // When there is no cursor, the map is empty and no parameter is added, which makes the
        // request the same as a full fetch.
        val queryParams = since?.let { mapOf("since" to it) } ?: emptyMap()
        return when (
            val result: Result<DdGetEmployeesResponse, DataError.Network> = try {
                val response = httpClient.get {
                    url(constructRoute("/v1/device/employee"))
                    // For example, a stored cursor "abc" yields a request with the query string
                    // ?since=abc.
                    queryParams.forEach { (key, value) -> parameter(key, value) }
                }
                // Any 2xx status carries the employee payload
                if (response.status.value in 200..299) {
                    // Deserialization happens here, so a malformed body surfaces as one of the
                    // serialization exceptions caught below rather than as a non-2xx error.
                    Result.Success(response.body<DdGetEmployeesResponse>())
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
                // Rethrowing lets coroutine cancellation propagate instead of being reported as
                // UNKNOWN. This catch must stay above the generic Exception catch.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                Result.Error(DataError.Network.UNKNOWN)
            }
        ) {
            is Result.Success -> {
                // The cursor is saved before the DTOs are mapped, and only on success, so the next
                // incremental call asks only for changes after this syncedAt.
                cursorStorage.setSyncCursor(CURSOR_KEY, result.data.syncedAt)
                Result.Success(result.data.employees.map { it.toEmployee() })
            }
            is Result.Error -> result
        }
    }

    companion object {
        /**
         * The key under which this source's cursor is kept in DdSyncCursorStorage.
         */
        private const val CURSOR_KEY = "employee"
    }
}
