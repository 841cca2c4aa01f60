/*
 * Checks both realtime channels end to end against the backend process, which starts once for the
 * whole class. The Socket.IO channel is authorised by a session token written to encrypted
 * storage. The long-poll channel is authorised by access and refresh tokens, read through the HTTP
 * client's auth strategy. Each test launches a collector on the channel's signals, starts the
 * channel and has the backend emit events, then asserts on the signals that arrive. After every
 * test the channel is stopped and the scope is cancelled, while the backend keeps running until
 * the class ends.
 */
package com.quavalia.feature.sync

import android.content.Context
import com.quavalia.core.api.NetworkMonitorServiceImpl
import com.quavalia.core.data.EventBusImpl
import com.quavalia.core.data.auth.EncryptedSessionStorage
import com.quavalia.core.data.networking.DdAuthStrategy
import com.quavalia.core.data.networking.HttpClientFactory
import com.quavalia.core.domain.backend.BaseUrlProvider
import com.quavalia.core.domain.usecases.GetSocketUriUseCase
import com.quavalia.feature.sync.data.realtime.DdLongPollRealtimeChannel
import com.quavalia.feature.sync.data.realtime.SocketIoRealtimeChannel
import com.quavalia.feature.sync.domain.RealtimeSignal
import com.quavalia.feature.sync.domain.RealtimeSyncChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The realtime channels against the backend stand-in: RC Socket.IO (authorised by the session
 * token) and the DD notification long-poll turn the server's events into [RealtimeSignal]s.
 */
@RunWith(RobolectricTestRunner::class)
class RealtimeChannelTest {

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the channel's other work
     * in the same scope; stop cancels the scope only after the channel has stopped.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val eventBus = EventBusImpl()
    private var channel: RealtimeSyncChannel? = null

    @After
    fun stop() {
        // channel holds whichever channel the test built, and is null if the test failed before
        // building one.
        channel?.stop()
        scope.cancel()
    }

    @Test
    fun `RC socket events reach the app as signals, a clock carrying its record`() = runBlocking {
        val storage = EncryptedSessionStorage(context.getSharedPreferences("rt", Context.MODE_PRIVATE))
        storage.setSessionToken(BackendStandIn.rcSessionToken())
        val network = NetworkMonitorServiceImpl(context, eventBus).also { it.recheckState() }
        val socketUri = object : GetSocketUriUseCase {
            override fun getPath() = "/v2/socket.io"
            override fun getBaseUrl() = BackendStandIn.url
        }
        val socket = SocketIoRealtimeChannel(socketUri, storage, eventBus, network, scope).also { channel = it }
        // take(2) ends collection after exactly the two events emitted below, and the 20 s timeout
        // fails the test instead of letting it hang.
        val received = async(Dispatchers.IO) { withTimeout(20_000) { socket.signals.take(2).toList() } }
        socket.start()
        // Events are emitted only after the server reports one connected socket.
        BackendStandIn.awaitSockets(1)

        BackendStandIn.emit("""{"event":"allowed_employee_clocked","data":{"employeeId":"emp-001"}}""")
        BackendStandIn.emit("""{"event":"device_deactivated"}""")

        // The destructuring depends on arrival order: the clock event is emitted first, so it must
        // be the first signal.
        val (clocked, deactivated) = received.await()
        assertEquals("emp-001", (clocked as RealtimeSignal.ClocksChanged).employeeId)
        // A non-null inlineRecord shows that the event's data was carried into the ClocksChanged
        // signal.
        assertTrue(clocked.inlineRecord != null)
        assertEquals(RealtimeSignal.Deactivated, deactivated)
    }

    @Test
    fun `DD long-poll notifications reach the app as signals`() = runBlocking {
        val storage = EncryptedSessionStorage(context.getSharedPreferences("rt-dd", Context.MODE_PRIVATE))
        storage.setAccessToken("dd-managed-access-1")
        storage.setRefreshToken("dd-managed-refresh-1")
        val client = HttpClientFactory(DdAuthStrategy(storage, eventBus), object : BaseUrlProvider {
            override fun get() = BackendStandIn.url + "/v2"
        }).build()
        val poll = DdLongPollRealtimeChannel(client, scope).also { channel = it }
        // first with a predicate skips any other signal the poll yields and completes on the first
        // SyncNow.
        val received = async(Dispatchers.IO) { withTimeout(20_000) { poll.signals.first { it == RealtimeSignal.SyncNow } } }
        poll.start()
        // There is no connection count to wait on for a long-poll, so half a second of wall time
        // lets the first poll request reach the server before the event is emitted.
        delay(500)

        BackendStandIn.emit("""{"event":"trigger_sync"}""")

        assertEquals(RealtimeSignal.SyncNow, received.await())
    }

    companion object {
        /**
         * Starts with the default poll hold of 2000 ms.
         */
        @BeforeClass @JvmStatic fun startBackend() = BackendStandIn.start()
        @AfterClass @JvmStatic fun stopBackend() = BackendStandIn.stop()
    }
}
