/*
 * Exercises the app's HttpClient against an HTTP server on loopback whose routes return fixed
 * statuses and bodies. Each request's Authorization header is recorded in arrival order, and the
 * tests compare that sequence to see whether logins, refreshes and retries happened. The RC and DD
 * auth strategies share one EncryptedSessionStorage and one EventBusImpl. That lets the tests set
 * tokens beforehand, read back persisted tokens and await lockout events.
 */
package com.quavalia.core.data.networking

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.data.EventBusImpl
import com.quavalia.core.data.auth.EncryptedSessionStorage
import com.quavalia.core.domain.backend.BaseUrlProvider
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.LockoutReason
import com.quavalia.core.domain.util.DataError
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's HttpClient against a local HTTP server, with the auth strategies the app picks by backend. */
@RunWith(RobolectricTestRunner::class)
class HttpClientFactoryTest {
    /**
     * One entry per request across all routes, null when the request had no Authorization header.
     */
    private val authHeaders = mutableListOf<String?>()
    /**
     * Port 0 binds a free port; clients read it back from server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        fun route(path: String, answer: (String?) -> Pair<Int, String>) = createContext(path) { exchange ->
            val auth = exchange.requestHeaders.getFirst("Authorization")
            authHeaders += auth
            val (status, body) = answer(auth)
            // A body starting with "<" is served as HTML, which the portal test needs.
            exchange.responseHeaders.add("Content-Type", if (body.startsWith("<")) "text/html" else "application/json")
            val bytes = body.toByteArray()
            // -1 tells HttpExchange there is no body, for the empty 401, 402, 429 and 503 answers.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        route("/rc/session") { 200 to """{"sessionToken":"fresh"}""" }
        // Only the token issued by /rc/session is accepted; any other header gets 401, which
        // drives the re-login.
        route("/rc/employee/latest") { auth -> if (auth == "Bearer fresh") 200 to "[]" else 401 to "" }
        route("/rc/busy") { 429 to "" }
        route("/rc/down") { 503 to "" }
        route("/rc/suspended") { 402 to "" }
        route("/rc/portal") { 200 to "<html></html>" }
        // Both DD routes reject, so the refresh fails as well as the original call.
        route("/dd/v1/device/auth/refresh-session") { 401 to "" }
        route("/dd/v1/device/config") { 401 to "" }
        start()
    }
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("activation_info", Context.MODE_PRIVATE)
    private val storage = EncryptedSessionStorage(prefs)
    private val eventBus = EventBusImpl()

    @After
    fun stopServer() = server.stop(0)

    private fun client(strategy: AuthStrategy, base: String) = HttpClientFactory(
        strategy,
        object : BaseUrlProvider { override fun get() = "http://localhost:${server.address.port}/$base" },
    ).build()

    @Test
    fun `RC request with a stale session logs in again and retries with the new token`() = runBlocking {
        storage.setCredentials(DeviceCredentials("device-1", "secret"))
        storage.setSessionToken("stale")
        val client = client(RcAuthStrategy(storage, eventBus), "rc")

        // Expected headers: the stale token gets 401, the session login is sent with no header,
        // and the retry carries the fresh token.
        val response = client.get(constructRoute("/employee/latest"))

        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals(listOf("Bearer stale", null, "Bearer fresh"), authHeaders)
        // The new token is also persisted, not only used for the retry.
        assertEquals("fresh", storage.getSessionToken())
    }

    @Test
    fun `TokenAuth refresh that sends through its own client ends, and the call is retried`() = runBlocking {
        // Captured by both lambdas; the refresh swaps it, so the retry sends the new value.
        var token = "Bearer stale"
        val base = "http://localhost:${server.address.port}/rc"
        val client = HttpClient(OkHttp) {
            TokenAuth {
                tokenProvider = { token }
                refreshTokens = { self -> self.get("$base/session"); token = "Bearer fresh" }
            }
        }

        // The timeout turns a refresh that never finishes into a failure.
        val response = withTimeout(5_000) { client.get("$base/employee/latest") }

        assertEquals(HttpStatusCode.OK, response.status)
        // The second "Bearer stale" is the refresh's own /session call, which succeeds and so does
        // not start another refresh.
        assertEquals(listOf("Bearer stale", "Bearer stale", "Bearer fresh"), authHeaders)
    }

    @Test
    fun `error statuses map to network errors and a non-JSON success is refused`() = runBlocking<Unit> {
        val client = client(RcAuthStrategy(storage, eventBus), "rc")

        assertEquals(DataError.Network.THROTTLED, client.get(constructRoute("/busy")).toNetworkError())
        assertEquals(DataError.Network.SERVER_ERROR, client.get(constructRoute("/down")).toNetworkError())
        assertEquals(DataError.Network.ACCOUNT_SUSPENDED, client.get(constructRoute("/suspended")).toNetworkError())
        // A 200 with an HTML body is rejected by throwing, not mapped to an error status; the
        // inner runBlocking is needed because assertThrows takes a non-suspending block.
        assertThrows(InvalidContentTypeException::class.java) {
            runBlocking { client.get(constructRoute("/portal")) }
        }
    }

    @Test
    fun `DD refresh token rejected locks the device out for re-enrolment`() = runBlocking {
        storage.setAccessToken("expired")
        storage.setRefreshToken("revoked")
        val client = client(DdAuthStrategy(storage, eventBus), "dd")
        // Started undispatched so it is already collecting when the request runs.
        val lockout = async(start = CoroutineStart.UNDISPATCHED) { eventBus.events.first() }

        val response = client.get(constructRoute("/v1/device/config"))

        // The 401 comes back as a response rather than an exception.
        assertEquals(HttpStatusCode.Unauthorized, response.status)
        assertEquals(AppEvent.DeviceLockedOut(LockoutReason.ReEnrollRequired), lockout.await())
        // The rejected refresh token is left in storage unchanged.
        assertEquals("revoked", storage.getRefreshToken())
    }
}
