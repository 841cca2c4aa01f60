/*
 * Keeps one Socket.IO connection open while the channel is started and turns server events into
 * RealtimeSignal values on a shared flow. start launches a lifecycle job in the injected scope.
 * That job connects with the stored session token, reconnects when the event bus reports a
 * refreshed token or the network coming back online, and closes the socket when the network goes
 * offline. recreate closes the current socket before building a new one, so the socket field holds
 * at most one socket. stop cancels the lifecycle job and then closes the socket.
 */
package com.quavalia.feature.sync.data.realtime

import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.usecases.GetSocketUriUseCase
import com.quavalia.feature.sync.domain.RealtimeSignal
import com.quavalia.feature.sync.domain.RealtimeSyncChannel
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/** Socket.io [RealtimeSyncChannel]; the socket is opened by start and closed by stop. */
class SocketIoRealtimeChannel(
    private val getSocketUriUseCase: GetSocketUriUseCase,
    private val sessionStorage: SessionStorage,
    private val eventBus: EventBus,
    private val networkMonitorService: NetworkMonitorService,
    private val scope: CoroutineScope
) : RealtimeSyncChannel {

    private var lifecycleJob: Job? = null
    private var socket: Socket? = null

    /**
     * The extra buffer lets tryEmit from socket callbacks succeed without suspending. With no
     * replay, signals emitted while nobody collects are lost.
     */
    private val _signals = MutableSharedFlow<RealtimeSignal>(extraBufferCapacity = 64)
    override val signals: Flow<RealtimeSignal> = _signals.asSharedFlow()

    override fun start() {
        // A second start while the job runs does nothing; after stop a new job is launched.
        if (lifecycleJob?.isActive == true) return
        lifecycleJob = scope.launch {
            // Without a stored token no socket opens until a SessionTokenRefreshed event arrives.
            sessionStorage.getSessionToken()?.let { recreate(it) }
            // Each collector runs as a child coroutine, so both listen at once and end when
            // lifecycleJob is cancelled.
            launch {
                eventBus.events.filterIsInstance<AppEvent.SessionTokenRefreshed>()
                    .collect { recreate(it.sessionToken) }
            }
            launch {
                eventBus.events.filterIsInstance<AppEvent.NetworkStateChanged>()
                    .collect { event ->
                        if (event.isOnline) {
                            // Repeated online events leave an already connected socket in place.
                            if (socket?.connected() != true) {
                                sessionStorage.getSessionToken()?.let { recreate(it) }
                            }
                        } else {
                            close()
                        }
                    }
            }
        }
    }

    override fun stop() {
        // Cancelling before close keeps the collectors from reopening a socket afterwards.
        lifecycleJob?.cancel()
        lifecycleJob = null
        close()
    }

    // Retries every 5 seconds until the socket is created or the device is offline.
    private suspend fun recreate(sessionToken: String) {
        while (true) {
            try {
                close()
                // Going offline ends the loop without retrying; the NetworkStateChanged collector
                // reconnects once online returns.
                if (!networkMonitorService.isOnline().value) return
                val options = IO.Options.builder()
                    .setPath(getSocketUriUseCase.getPath())
                    .setQuery("authorization=$sessionToken")
                    .setReconnection(true)
                    .build()
                val newSocket = IO.socket(getSocketUriUseCase.getBaseUrl(), options)
                newSocket.on(EVENT_TRIGGER_SYNC) { _signals.tryEmit(RealtimeSignal.SyncNow) }
                newSocket.on(EVENT_ALLOWED_EMPLOYEES_CHANGED) { _signals.tryEmit(RealtimeSignal.EmployeesChanged) }
                newSocket.on(EVENT_LOOKUPS_UPDATED) { _signals.tryEmit(RealtimeSignal.LookupsChanged) }
                newSocket.on(EVENT_DEVICE_CONFIGURATION_UPDATED) { _signals.tryEmit(RealtimeSignal.DeviceConfigChanged) }
                // A payload of {"employeeId":"42"} yields ClocksChanged("42", json). A missing or
                // empty id gives null, because optString returns an empty string. A first argument
                // that is not a JSONObject gives null for both.
                newSocket.on(EVENT_ALLOWED_EMPLOYEE_CLOCKED) { args: Array<Any?>? ->
                    val json = args?.getOrNull(0) as? JSONObject
                    val employeeId = json?.optString("employeeId")?.takeIf { it.isNotEmpty() }
                    _signals.tryEmit(RealtimeSignal.ClocksChanged(employeeId, json))
                }
                newSocket.on(EVENT_DEVICE_DEACTIVATED) { _signals.tryEmit(RealtimeSignal.Deactivated) }
                socket = newSocket.connect()
                return
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                Timber.e("Failed to create socket: $ex")
                // Other failures are logged and retried after 5 seconds with the same token.
                delay(5_000L)
            }
        }
    }

    private fun close() {
        socket?.disconnect()
        // Removing all listeners keeps a discarded socket from emitting signals.
        socket?.off()
        socket = null
    }

    companion object {
        private const val EVENT_TRIGGER_SYNC = "trigger_sync"
        private const val EVENT_ALLOWED_EMPLOYEES_CHANGED = "allowed_employees_changed"
        private const val EVENT_ALLOWED_EMPLOYEE_CLOCKED = "allowed_employee_clocked"
        private const val EVENT_LOOKUPS_UPDATED = "lookups_updated"
        private const val EVENT_DEVICE_CONFIGURATION_UPDATED = "device_configuration_updated"
        private const val EVENT_DEVICE_DEACTIVATED = "device_deactivated"
    }
}
