/*
 * Stand-in for the app's backend: its realtime channels. RC devices hold a Socket.IO connection
 * (Engine.IO 4 over HTTP long-polling, as socket.io-client 2.x speaks it; no websocket upgrade is
 * offered) and get the events SocketIoRealtimeChannel listens to. DD devices long-poll
 * GET /v1/device/notification and get {notifications:[{type, createdAt}]}.
 */
package stand.backend

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** One change, by its Socket.IO event name and its DD notification type. */
enum class Realtime(val event: String, val ddType: String) {
    SYNC("trigger_sync", "SyncNow"),
    EMPLOYEES("allowed_employees_changed", "EmployeesChanged"),
    CLOCKED("allowed_employee_clocked", "ClocksChanged"),
    LOOKUPS("lookups_updated", "LookupsChanged"),
    DEVICE_CONFIG("device_configuration_updated", "DeviceConfigChanged"),
    DEACTIVATED("device_deactivated", "Deactivated");

    companion object {
        fun of(name: String) = entries.firstOrNull { it.event == name || it.ddType == name || it.name == name }
    }
}

class Hub(private val pingIntervalMs: Long = 25_000, private val pingTimeoutMs: Long = 20_000) {
    private class EngineSession(val sid: String, val deviceId: String) {
        val outbox = Channel<String>(Channel.UNLIMITED)
        @Volatile var connected = false
        @Volatile var lastSeen = System.currentTimeMillis()
    }

    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<String, EngineSession>()
    private val ddQueues = ConcurrentHashMap<String, Channel<DdNotificationDto>>()

    private fun id() = ByteArray(15).also(random::nextBytes).let { Base64.getUrlEncoder().encodeToString(it) }

    private fun ddQueue(deviceId: String) = ddQueues.computeIfAbsent(deviceId) { Channel(Channel.UNLIMITED) }

    /** Sends a change to every connected device (or one), each through its own channel. */
    fun publish(change: Realtime, data: JsonObject?, onlyDevice: String? = null, exceptDevice: String? = null) {
        fun wanted(deviceId: String) = (onlyDevice == null || deviceId == onlyDevice) && deviceId != exceptDevice
        val packet = "42[\"${change.event}\"" + (data?.let { ",$it" } ?: "") + "]"
        sessions.values.filter { it.connected && wanted(it.deviceId) }.forEach { it.outbox.trySend(packet) }
        ddQueues.filterKeys(::wanted).values.forEach { it.trySend(DdNotificationDto(change.ddType, Instant.now().toString())) }
    }

    /** Registers a DD device's queue so changes made before its first poll reach it. */
    fun registerDd(deviceId: String) { ddQueue(deviceId) }

    /** DD long-poll: waits up to [holdMs] for a first notification, then takes all that are queued. */
    suspend fun pollDd(deviceId: String, holdMs: Long): List<DdNotificationDto> {
        val queue = ddQueue(deviceId)
        val first = withTimeoutOrNull(holdMs) { queue.receiveCatching().getOrNull() } ?: return emptyList()
        return listOf(first) + generateSequence { queue.tryReceive().getOrNull() }
    }

    // ---- Engine.IO 4 polling ------------------------------------------------------------------

    /** Handshake: the open packet for a new session of [deviceId]. */
    fun open(deviceId: String): String {
        val cutoff = System.currentTimeMillis() - pingIntervalMs - pingTimeoutMs
        sessions.values.removeIf { it.lastSeen < cutoff }
        val session = EngineSession(id(), deviceId)
        sessions[session.sid] = session
        return "0{\"sid\":\"${session.sid}\",\"upgrades\":[],\"pingInterval\":$pingIntervalMs," +
            "\"pingTimeout\":$pingTimeoutMs,\"maxPayload\":1000000}"
    }

    fun knows(sid: String?) = sid != null && sessions.containsKey(sid)

    /** GET: the queued packets, or a ping once the ping interval passes without any. */
    suspend fun poll(sid: String): String {
        val session = sessions[sid] ?: return "1"
        session.lastSeen = System.currentTimeMillis()
        val first = withTimeoutOrNull(pingIntervalMs) { session.outbox.receive() } ?: "2"
        val rest = generateSequence { session.outbox.tryReceive().getOrNull() }.toList()
        session.lastSeen = System.currentTimeMillis()
        return (listOf(first) + rest).joinToString("\u001e")
    }

    /** POST: the client's packets (Socket.IO connect, pong, close...). */
    fun receive(sid: String, body: String) {
        val session = sessions[sid] ?: return
        session.lastSeen = System.currentTimeMillis()
        // Pongs ("3") and any other packet only refresh lastSeen here. An Engine.IO server closes
        // a session whose pong misses pingTimeout, while this hub drops an idle session only when
        // a later open finds it silent past pingInterval plus pingTimeout.
        for (packet in body.split('\u001e')) {
            when {
                packet.startsWith("40") -> {
                    session.connected = true
                    session.outbox.trySend("40{\"sid\":\"${id()}\"}")
                }
                packet.startsWith("41") || packet == "1" -> {
                    sessions.remove(sid)
                    session.outbox.trySend("1")
                }
            }
        }
    }

    fun connectedSockets() = sessions.values.count { it.connected }

    /** On shutdown: ends every held poll (Socket.IO close packet, empty DD answer). */
    fun closeAll() {
        sessions.values.forEach { it.outbox.trySend("1") }
        sessions.clear()
        ddQueues.values.forEach { it.close() }
    }
}
