/*
 * Sends clock records to a remote server over a Ktor HttpClient and fetches records the caller is
 * missing, returning typed results instead of throwing. Each method follows the same path: it
 * builds a route with constructRoute, POSTs a JSON body made by the DTO mappers, decodes the body
 * only on a 2xx status and otherwise hands the response to toNetworkError. Thrown failures become
 * DataError.Network values, and cancellation is rethrown. The decoded DTO is then reduced to a
 * domain value. The only state is the injected client, so the calls need no particular order.
 */
package com.quavalia.core.api.clock

import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockSyncResult
import com.quavalia.core.domain.clock.RemoteClockDataSource
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

internal class KtorRemoteClockDataSource(
    private val httpClient: HttpClient
) : RemoteClockDataSource {

    override suspend fun fetchMissingRemoteEmployeeRecords(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeId: String,
        filter: String,
        heldHash: String
    ): Result<ClockSyncResult, DataError.Network> {
        // The explicit type lets every try branch and catch clause produce the same Result, so the
        // mapping below handles success and failure in one place.
        val result: Result<SyncMissingV2Response, DataError.Network> = try {
            // The employee id is placed in the path and the field=_id query is fixed; the time
            // window and filter travel in the JSON body.
            val response = httpClient.post(constructRoute("/clock/sync-v2/$employeeId?field=_id")) {
                contentType(ContentType.Application.Json)
                setBody(
                    SyncMissingV2Request(
                        from = from.toEpochMillisTimestamp(),
                        to = to.toEpochMillisTimestamp(),
                        filter = filter
                    )
                )
            }
            // Any 2xx, such as 200 or 204, is decoded as a response body, while a 404 or 500 is
            // turned into an error by toNetworkError. If decoding a 2xx body fails, the exception
            // reaches the serialization catch clauses below.
            if (response.status.value in 200..299) {
                Result.Success(response.body<SyncMissingV2Response>())
            } else {
                Result.Error(response.toNetworkError())
            }
        } catch (e: UnresolvedAddressException) {
            // An unresolved address and an unknown host both map to NO_INTERNET, so callers cannot
            // tell them apart.
            e.printStackTrace()
            Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: SerializationException) {
            // Three different decoding failures map to SERIALIZATION: a kotlinx parse error, a
            // Ktor conversion error and a missing body transformer.
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: JsonConvertException) {
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: NoTransformationFoundException) {
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: InvalidContentTypeException) {
            // A content type the networking layer rejects is reported as a server fault, not a
            // parsing fault.
            e.printStackTrace()
            Result.Error(DataError.Network.SERVER_ERROR)
        } catch (e: CancellationException) {
            // Let coroutine cancellation propagate
            throw e
        } catch (e: Exception) {
            // Reached only by exceptions that no earlier clause matched. The cancellation clause
            // must stay above this one, since catching Exception would also swallow cancellation.
            e.printStackTrace()
            Result.Error(DataError.Network.UNKNOWN)
        }
        // An error passes through unchanged. On success each missing entry is converted with
        // toClock in order, so an empty list gives empty records. This method always sets
        // fullResend to false.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(
                ClockSyncResult(
                    records = result.data.missing.map { it.toClock() },
                    fullResend = false
                )
            )
        }
    }

    /**
     * Serializes one clock with toClockDto and, on success, returns only the id field of the
     * decoded response.
     */
    override suspend fun postClock(clock: Clock): Result<String, DataError.Network> {
        val result: Result<CreateClockResponse, DataError.Network> = try {
            val response = httpClient.post(constructRoute("/clock/")) {
                contentType(ContentType.Application.Json)
                setBody(clock.toClockDto())
            }
            // Same status rule as the sync call: only 200 through 299 leads to a decode.
            if (response.status.value in 200..299) {
                Result.Success(response.body<CreateClockResponse>())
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
            // Let coroutine cancellation propagate
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(DataError.Network.UNKNOWN)
        }
        // The error is rebuilt rather than returned as is, because the success type changes from
        // CreateClockResponse to String.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.id)
        }
    }

    /**
     * Sends every clock in one request, mapped with toClockDto in list order. An empty batch still
     * makes the request.
     */
    override suspend fun postEmployeeClockBatch(
        employeeId: String,
        batch: List<Clock>
    ): Result<List<String?>, DataError.Network> {
        val result: Result<CreateClockBatchResponse, DataError.Network> = try {
            val response = httpClient.post(constructRoute("/clock/$employeeId/batch")) {
                contentType(ContentType.Application.Json)
                // The DTO list is wrapped in CreateClockBatchRequest, so the body is an object
                // holding the list rather than a bare JSON array.
                setBody(CreateClockBatchRequest(batch.map { it.toClockDto() }))
            }
            if (response.status.value in 200..299) {
                Result.Success(response.body<CreateClockBatchResponse>())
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
            // Let coroutine cancellation propagate
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(DataError.Network.UNKNOWN)
        }
        // Each response entry becomes its id, and a null entry stays null. For example, results of
        // [a, null, b] give [a.id, null, b.id], keeping their length and order.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(
                result.data.results.map { it?.id }
            )
        }
    }
}
