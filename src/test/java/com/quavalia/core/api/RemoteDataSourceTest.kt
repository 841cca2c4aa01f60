/*
 * Tests the Ktor remote data sources against a local JDK HttpServer. Each test fills `answers`
 * with a status and body per path. The server's single handler stores each request body under its
 * path in `requests` and replies with the canned answer. start() points ApiBaseUrl.resolver at the
 * server, and stop() puts back the resolver saved in `baseUrl`, so the data sources built inside a
 * test always reach this server. The tests check both the Result each call maps to and the JSON
 * that was actually sent.
 */
package com.quavalia.core.api

import com.quavalia.core.api.clock.ClockDto
import com.quavalia.core.api.clock.DdClockRecordDto
import com.quavalia.core.api.clock.KtorDdClockDataSource
import com.quavalia.core.api.clock.KtorRemoteClockDataSource
import com.quavalia.core.api.clock.toClock
import com.quavalia.core.api.device.KtorRemoteDeviceConfigurationDataSource
import com.quavalia.core.api.employee.DdEmployeeDto
import com.quavalia.core.api.employee.toEmployee
import com.quavalia.core.api.session.KtorRemoteSessionDataSource
import com.quavalia.core.data.networking.ApiBaseUrl
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockServerState
import com.quavalia.core.domain.clock.ClockUploadSlot
import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceInfo
import com.quavalia.core.domain.device.DeviceTunableState
import com.quavalia.core.domain.session.SessionInformation
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RemoteDataSourceTest {
    /**
     * Port 0 lets the OS pick a free port, which start() later reads from server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Keyed by path, so a second request to the same path replaces the earlier body; the tests
     * only read the last one.
     */
    private val requests = mutableMapOf<String, String>()
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Unknown response fields are ignored, so a SERIALIZATION error in the session test comes from
     * the missing field, not from the extra one.
     */
    private val client = HttpClient(OkHttp) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
    /**
     * A fixed instant, so the epoch millis expected in the reconcile request are the same on every
     * run.
     */
    private val at = ZonedDateTime.of(2026, 1, 5, 8, 0, 0, 0, ZoneOffset.UTC)
    /**
     * Captured when the test instance is built, before start() overwrites the resolver, so stop()
     * can restore it.
     */
    private val baseUrl = ApiBaseUrl.resolver

    @Before
    fun start() {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests[path] = exchange.requestBody.readBytes().decodeToString()
            // A path with no canned answer gets 404 and an empty body.
            val (status, body) = answers[path] ?: (404 to "")
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // For HttpServer, -1 means no body at all and 0 would mean a chunked body, so an empty
            // answer such as the 204 is sent with -1.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Set after the server is bound, so every data source created afterwards resolves to this
        // port.
        ApiBaseUrl.resolver = { "http://127.0.0.1:${server.address.port}" }
    }

    @After
    fun stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0)
        client.close()
        ApiBaseUrl.resolver = baseUrl
    }

    @Test
    fun `a DD clock upload gives one slot per clock, accepted or refused with the server state`() = runBlocking {
        // Two results for two clocks, in order: a plain id is accepted, while an "ERR:" entry is
        // refused with the prefix removed and paired with the server state at the same index. The
        // first state is null, and the missing field in the second maps to null.
        answers["/v1/device/employee-clock"] = 200 to
            """{"results":["pub-1","ERR:duplicate"],"serverStates":[null,{"attendanceState":"out","stateChangedAt":7}]}"""
        val clock = Clock(employeeId = "e1", timeId = "t1", timestamp = at, mode = ClockMode.TimeAttendance,
            direction = ClockDirection.In, coordinates = "52.1,5.2")
        val result = KtorDdClockDataSource(client).postEmployeeClockBatchWithSlots("e1", listOf(clock, clock))
        assertEquals(
            Result.Success(listOf(ClockUploadSlot.Accepted("pub-1"), ClockUploadSlot.Refused("duplicate", ClockServerState("out", null, 7)))),
            result,
        )
        val sent = requests.getValue("/v1/device/employee-clock")
        // The clock's "52.1,5.2" coordinate string is sent as a latitude/longitude object.
        assertTrue(sent.contains(""""coordinates":{"latitude":52.1,"longitude":5.2}"""))
        assertFalse(sent.contains("isStateEdit"))
    }

    @Test
    fun `a single DD clock that the server refuses is an error, not a server id`() = runBlocking {
        val clock = Clock(employeeId = "e1", timeId = "t1", timestamp = at, mode = ClockMode.TimeAttendance, direction = ClockDirection.In)
        // A 200 reply whose only result is an ERR entry still maps to SERVER_ERROR for a single
        // clock.
        answers["/v1/device/employee-clock"] = 200 to """{"results":["ERR:duplicate"]}"""
        assertEquals(Result.Error(DataError.Network.SERVER_ERROR), KtorDdClockDataSource(client).postClock(clock))
        answers["/v1/device/employee-clock"] = 200 to """{"results":["pub-1"]}"""
        assertEquals(Result.Success("pub-1"), KtorDdClockDataSource(client).postClock(clock))
    }

    @Test
    fun `an RC reconcile sends the window and filter and adopts the missing records as synced`() = runBlocking {
        answers["/clock/sync-v2/e1"] = 200 to
            """{"missing":[{"_id":"srv-9","employeeId":"e1","timeId":"t1","timestamp":1000,"mode":0,"attendanceState":"in"}]}"""
        val result = KtorRemoteClockDataSource(client).fetchMissingRemoteEmployeeRecords(at, at.plusDays(1), "e1", "bloom", "hash")
        val records = (result as Result.Success).data.records
        assertEquals(listOf("srv-9"), records.map { it.serverId })
        assertFalse(records.single().isLocal)
        assertTrue(records.single().isSynced)
        // Re-parsing and printing the body removes formatting, so it can be compared as a string.
        // The held hash passed to the call does not appear in the body.
        val sent = Json.parseToJsonElement(requests.getValue("/clock/sync-v2/e1")).toString()
        assertEquals("""{"from":${at.toInstant().toEpochMilli()},"to":${at.plusDays(1).toInstant().toEpochMilli()},"filter":"bloom"}""", sent)
    }

    @Test
    fun `the RC device configuration, tunables and telemetry travel under state device-config`() = runBlocking {
        answers["/state/device-config"] = 200 to """{"device":{"description":"Gate","supervisorFeaturesEnabled":true,
            "supervisorFeaturesLocked":false,"supervisorPin":"1234","employeeIds":["e1"]}}"""
        answers["/state/device-config/tunable-state"] = 200 to """{"clockMissingSyncBloomFilterSizeHint":512}"""
        // A 204 with no body must still give Success(Unit).
        answers["/state/device-config/telemetry"] = 204 to ""
        val source = KtorRemoteDeviceConfigurationDataSource(client)
        assertEquals(Result.Success(DeviceConfiguration("Gate", true, false, "1234", employeeIds = listOf("e1"))), source.getRemoteConfiguration())
        assertEquals(Result.Success(DeviceTunableState(512)), source.getDeviceTunableState())
        assertEquals(Result.Success(Unit), source.sendTelemetry(DeviceInfo("Acme", "K1", "Android", "15", "2.0")))
        assertTrue(requests.getValue("/state/device-config/telemetry").contains(""""deviceInfo":{"make":"Acme""""))
    }

    @Test
    fun `error statuses and a suspended account map to network errors`() = runBlocking {
        val source = KtorRemoteSessionDataSource(client)
        // Status mapping: 429 gives THROTTLED, 402 gives ACCOUNT_SUSPENDED and 503 gives
        // SERVER_ERROR whatever its body. A 200 without accountName gives SERIALIZATION.
        answers["/session"] = 200 to """{"accountName":"Acme"}"""
        assertEquals(Result.Success(SessionInformation("Acme")), source.fetchSessionInformation())
        answers["/session"] = 429 to ""
        assertEquals(Result.Error(DataError.Network.THROTTLED), source.fetchSessionInformation())
        answers["/session"] = 402 to ""
        assertEquals(Result.Error(DataError.Network.ACCOUNT_SUSPENDED), source.fetchSessionInformation())
        answers["/session"] = 503 to "<html/>"
        assertEquals(Result.Error(DataError.Network.SERVER_ERROR), source.fetchSessionInformation())
        answers["/session"] = 200 to """{"unexpected":1}"""
        assertEquals(Result.Error(DataError.Network.SERIALIZATION), source.fetchSessionInformation())
    }

    @Test
    fun `server records and employees map onto the domain keys the sync matches on`() {
        // For a DD record, employeePublicId fills both employeeId and timeId, and
        // clockRawInboxPublicId becomes clockRawInboxId.
        val dd = DdClockRecordDto(publicId = "p1", clockRawInboxPublicId = "raw", employeePublicId = "emp",
            timestamp = 1000, mode = 1, attendanceState = "out").toClock()
        assertEquals(listOf("p1", "emp", "emp", "raw"), listOf(dd.serverId, dd.employeeId, dd.timeId, dd.clockRawInboxId))
        assertEquals(false to true, dd.isLocal to dd.isSynced)
        val rc = ClockDto("s1", "e1", "t1", 1000, 0, "in").toClock()
        assertEquals(false to true, rc.isLocal to rc.isSynced)
        // A deletedAt date overrides isActive = true, so the employee comes out neither active nor
        // allowed. The string "7" becomes employee number 7, and the time id is the public id.
        val removed = DdEmployeeDto("emp", "7", "r2", "Ann", "Lee", isActive = true, deletedAt = "2026-01-01").toEmployee()
        assertEquals(listOf("emp", "r2", "emp"), listOf(removed.id, removed.rev, removed.timeId))
        assertEquals(7, removed.employeeNumber)
        assertFalse(removed.isActive || removed.isAllowed)
    }
}
