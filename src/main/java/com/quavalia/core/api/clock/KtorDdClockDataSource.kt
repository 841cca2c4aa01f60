/*
 * Talks to the server's clock endpoints over a Ktor HttpClient: one method pulls clock records for
 * a time window, and three push clocks to a shared employee-clock route. Every method takes the
 * same path: build a JSON POST, treat a 2xx status as success and decode the body into a response
 * type, map other statuses through toNetworkError, and turn thrown exceptions into
 * DataError.Network values. Only after that is the decoded response turned into domain values, so
 * transport failures and domain mapping are handled in separate steps. The class keeps no state of
 * its own besides the injected client.
 */
package com.quavalia.core.api.clock

import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockSyncResult
import com.quavalia.core.domain.clock.ClockUploadSlot
import com.quavalia.core.domain.clock.RemoteClockDataSource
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

import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

/**
 * The client is handed in ready to use; this class only issues requests on it and never closes it.
 */
class KtorDdClockDataSource(
    private val httpClient: HttpClient,
) : RemoteClockDataSource {

    /**
     * Requests the clock records for the given window. The times are sent as epoch-millisecond
     * timestamps, and the employeeId goes in the request's employeePublicId field.
     */
    override suspend fun fetchMissingRemoteEmployeeRecords(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeId: String,
        filter: String,
        heldHash: String,
    ): Result<ClockSyncResult, DataError.Network> {
        // Network and parsing failures map to DataError.Network values; cancellation is rethrown.
        val result: Result<DdClockSyncResponse, DataError.Network> = try {
            // The request is sent inside the try, so any exception from sending it, or from
            // decoding the body below, reaches the catch chain instead of escaping the method.
            val response = httpClient.post {
                url(constructRoute("/v1/device/clock-record/sync"))
                // The JSON content type tells the client how to encode the request object given to
                // setBody, and tells the server how to read it.
                contentType(ContentType.Application.Json)
                setBody(
                    DdClockSyncRequest(
                        employeePublicId = employeeId,
                        from = from.toEpochMillisTimestamp(),
                        to = to.toEpochMillisTimestamp(),
                        heldHash = heldHash,
                        filter = filter,
                    ),
                )
            }
            // Any status from 200 to 299 counts as success, so a 201 is decoded the same way as a
            // 200. Anything else, such as 404 or 500, becomes an error without any attempt to read
            // a DdClockSyncResponse.
            if (response.status.value in 200..299) {
                // Decoding happens here, still inside the try, so a malformed or unexpected body
                // surfaces through the serialization catches below.
                Result.Success(response.body<DdClockSyncResponse>())
            } else {
                // The failing response itself is passed on, so toNetworkError decides which
                // DataError.Network value it becomes.
                Result.Error(response.toNetworkError())
            }
        } catch (e: UnresolvedAddressException) {
            // Unresolved-address and unknown-host failures both mean the host could not be reached
            // by name, and both are reported as NO_INTERNET.
            e.printStackTrace()
            Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: SerializationException) {
            // The three decoding failures (kotlinx serialization, Ktor JSON conversion, no body
            // transformer found) all collapse into SERIALIZATION.
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: JsonConvertException) {
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: NoTransformationFoundException) {
            e.printStackTrace()
            Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: InvalidContentTypeException) {
            // A rejected content type is reported as SERVER_ERROR, not SERIALIZATION.
            e.printStackTrace()
            Result.Error(DataError.Network.SERVER_ERROR)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate. This catch has to stay ahead of the Exception
            // catch, or a cancelled call would be swallowed and returned as UNKNOWN while the
            // caller's coroutine kept running.
            throw e
        } catch (e: Exception) {
            // Any other Exception becomes UNKNOWN. Throwables that are not Exceptions are not
            // caught here and propagate.
            e.printStackTrace()
            Result.Error(DataError.Network.UNKNOWN)
        }
        // A new Error is built because the success type changes from DdClockSyncResponse to
        // ClockSyncResult; the error value itself passes through unchanged. On success each record
        // is converted with toClock in server order, and fullResend is copied as is.
        return when (result) {
            is com.quavalia.core.domain.util.Result.Error -> com.quavalia.core.domain.util.Result.Error(result.error)
            is com.quavalia.core.domain.util.Result.Success -> com.quavalia.core.domain.util.Result.Success(
                ClockSyncResult(
                    records = result.data.records.map { it.toClock() },
                    fullResend = result.data.fullResend,
                ),
            )
        }
    }

    // Posts a single clock as a one-element batch and returns the first server id,
    // or an empty string when the response carries none.
    override suspend fun postClock(clock: Clock): Result<String, DataError.Network> {
        // All three push methods send the same request shape. Here the single clock is wrapped in
        // a one-element list, while the batch methods map every clock with toDdClockPushDto.
        val result: Result<DdEmployeeClockResponse, DataError.Network> = try {
            val response = httpClient.post {
                url(constructRoute(EMPLOYEE_CLOCK_ROUTE))
                contentType(ContentType.Application.Json)
                setBody(
                    DdEmployeeClockRequest(
                        clocks = listOf(clock.toDdClockPushDto()),
                    ),
                )
            }
            // The same 2xx rule as the sync fetch applies: a non-2xx status never reaches body
            // decoding.
            if (response.status.value in 200..299) {
                Result.Success(response.body<DdEmployeeClockResponse>())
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
        // Only the first upload slot is examined. Example: slots [Accepted("a1")] give
        // Success("a1"). An empty results list gives Success(""). A first slot that is not
        // Accepted, while results is non-empty, gives SERVER_ERROR.
        return when (result) {
            is com.quavalia.core.domain.util.Result.Error -> com.quavalia.core.domain.util.Result.Error(result.error)
            is com.quavalia.core.domain.util.Result.Success -> when (val slot = result.data.toUploadSlots().firstOrNull()) {
                is ClockUploadSlot.Accepted -> com.quavalia.core.domain.util.Result.Success(slot.serverId)
                // An empty result list keeps the empty id; any refusal is an error.
                else -> if (result.data.results.isEmpty()) com.quavalia.core.domain.util.Result.Success("")
                else com.quavalia.core.domain.util.Result.Error(DataError.Network.SERVER_ERROR)
            }
        }
    }

    /**
     * Batched push to the employee-clock endpoint. Returns one entry per upload slot of the
     * response: the server id of an accepted clock, or `null` for a rejected one.
     */
    override suspend fun postEmployeeClockBatch(
        employeeId: String,
        batch: List<Clock>,
    ): Result<List<String?>, DataError.Network> {
        val result: Result<DdEmployeeClockResponse, DataError.Network> = try {
            val response = httpClient.post {
                url(constructRoute(EMPLOYEE_CLOCK_ROUTE))
                contentType(ContentType.Application.Json)
                setBody(
                    DdEmployeeClockRequest(
                        clocks = batch.map { it.toDdClockPushDto() },
                    ),
                )
            }
            if (response.status.value in 200..299) {
                Result.Success(response.body<DdEmployeeClockResponse>())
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
        // Each slot becomes its server id when Accepted and null otherwise, keeping the response's
        // slot order. The list length comes from the response rather than from batch, and nothing
        // here checks one against the other. Example: slots [Accepted("x"), a refused slot] give
        // ["x", null].
        return when (result) {
            is com.quavalia.core.domain.util.Result.Error -> com.quavalia.core.domain.util.Result.Error(result.error)
            is com.quavalia.core.domain.util.Result.Success -> com.quavalia.core.domain.util.Result.Success(
                result.data.toUploadSlots().map { slot -> (slot as? ClockUploadSlot.Accepted)?.serverId },
            )
        }
    }

    /**
     * Per-clock-outcome variant of [postEmployeeClockBatch]: returns the [ClockUploadSlot]
     * outcomes of the response instead of only the accepted server ids.
     */
    override suspend fun postEmployeeClockBatchWithSlots(
        employeeId: String,
        batch: List<Clock>,
    ): Result<List<ClockUploadSlot?>, DataError.Network> {
        // The request is identical to the one in postEmployeeClockBatch; only the handling of the
        // decoded response differs.
        val result: Result<DdEmployeeClockResponse, DataError.Network> = try {
            val response = httpClient.post {
                url(constructRoute(EMPLOYEE_CLOCK_ROUTE))
                contentType(ContentType.Application.Json)
                setBody(
                    DdEmployeeClockRequest(
                        clocks = batch.map { it.toDdClockPushDto() },
                    ),
                )
            }
            if (response.status.value in 200..299) {
                Result.Success(response.body<DdEmployeeClockResponse>())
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
        // The slots are returned just as toUploadSlots produces them, so callers see every outcome
        // kind instead of only the accepted ids.
        return when (result) {
            is com.quavalia.core.domain.util.Result.Error -> com.quavalia.core.domain.util.Result.Error(result.error)
            is com.quavalia.core.domain.util.Result.Success -> com.quavalia.core.domain.util.Result.Success(
                result.data.toUploadSlots(),
            )
        }
    }

    companion object {
        /**
         * Shared by all three push methods; the sync fetch uses its own inline route.
         */
        private const val EMPLOYEE_CLOCK_ROUTE = "/v1/device/employee-clock"
    }
}
