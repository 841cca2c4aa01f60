/*
 * Stand-in for the app's backend: what it keeps. Devices (activated or enrolled), their sessions
 * and tokens, the clocks and biometric templates they send, telemetry, and the employees, lookups
 * and configuration read from the data file. Kept in memory for the life of the process.
 */
package stand.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong

/** A refusal the routes turn into an HTTP status with a {errorCode, message} body. */
class HttpError(val status: Int, val code: String, message: String) : Exception(message)

class Device(
    val id: String,
    val family: String,
    val username: String,
    val password: String,
    var config: DeviceConfig,
    var info: DeviceInfo? = null,
    var deactivated: Boolean = false,
    val telemetry: MutableList<DeviceInfo> = mutableListOf(),
)

class StoredClock(
    val id: String,
    val deviceId: String,
    val employeeId: String,
    val timeId: String,
    val timestamp: Long,
    val mode: Int,
    var attendanceState: String,
    val lookup1: String,
    val lookup2: String,
    val lookup3: String,
    val quantity: Double,
    val coordinates: DdCoordinates? = null,
    var originalAttendanceState: String? = null,
    var stateChangedAt: Long? = null,
) {
    /** Same rule as the app's ddClockNaturalKey: time id, instant, in/out/general. */
    val naturalKey get() = "$timeId|$timestamp|${keyState(attendanceState)}"

    fun toRc() = ClockDto(id, employeeId, timeId, timestamp, mode, attendanceState, lookup1, lookup2, lookup3, quantity)

    fun toDd() = DdClockRecordDto(
        publicId = id,
        employeePublicId = employeeId,
        timestamp = timestamp,
        localDate = Instant.ofEpochMilli(timestamp).atOffset(ZoneOffset.UTC).toLocalDate().toString(),
        mode = mode,
        attendanceState = attendanceState,
        quantity = quantity,
        lookup1ExportCode = lookup1,
        lookup2ExportCode = lookup2,
        lookup3ExportCode = lookup3,
        coordinates = coordinates,
        originalAttendanceState = originalAttendanceState,
        stateChangedAt = stateChangedAt,
    )

    companion object {
        fun keyState(direction: String) = if (direction == "in" || direction == "out") direction else "general"
    }
}

class StoredTemplate(
    val id: String,
    var rev: Int,
    val employeeId: String,
    val templateType: String,
    val templateData: String,
    val rawImageData: String,
    var modifiedAt: Instant,
    var deletedAt: Instant? = null,
)

class Store(data: DataFile, val hub: Hub = Hub(), private val clock: () -> Instant = { Instant.now().truncatedTo(ChronoUnit.MILLIS) }) {
    fun now(): Instant = clock()
    private val lock = Any()
    private val random = SecureRandom()
    private val seq = AtomicLong()

    val accountName = data.accountName
    private val activationTokens = data.activationTokens.toSet()
    private val enrollmentCodes = data.enrollmentCodes.toSet()
    private val defaultConfig = data.device
    private val accessTtlSeconds = data.accessTokenSeconds
    private val refreshTtlDays = data.refreshTokenDays
    val bloomSizeHint = data.clockBloomFilterSizeHint
    var lookupDescriptions = data.lookupDescriptions
        private set

    private val employees = LinkedHashMap<String, Employee>()
    private val lookups = LinkedHashMap<String, LookupEntry>()
    private val devices = LinkedHashMap<String, Device>()
    private val rcSessions = HashMap<String, String>()
    private val ddAccess = HashMap<String, Pair<String, Instant>>()
    private val ddRefresh = HashMap<String, Pair<String, Instant>>()
    private val clocks = ArrayList<StoredClock>()
    private val templates = LinkedHashMap<String, StoredTemplate>()

    init {
        val start = now().toString()
        data.employees.forEach { employees[it.id] = it.copy(changedAt = it.changedAt ?: start) }
        data.lookups.forEach { lookups[it.id] = it }
        data.managedDevices.forEach { devices[it.username] = Device(it.username, "RC", it.username, it.password, defaultConfig) }
        data.managedDdDevices.forEach {
            val id = newId("dd-device")
            devices[id] = Device(id, "DD", id, "", defaultConfig)
            hub.registerDd(id)
            ddAccess[it.accessToken] = id to now().plusSeconds(accessTtlSeconds)
            ddRefresh[it.refreshToken] = id to now().plusSeconds(refreshTtlDays * 86_400)
        }
    }

    private fun newId(prefix: String) = "$prefix-${seq.incrementAndGet()}"

    private fun secret(): String = ByteArray(24).also(random::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    // ---- activation, sessions, tokens --------------------------------------------------------

    fun activateRc(token: String, info: DeviceInfo?): ActivateDeviceResponse = synchronized(lock) {
        if (token !in activationTokens) throw HttpError(404, "BAD_REQUEST", "Unknown activation token")
        val id = newId("rc-device")
        val device = Device(id, "RC", id, secret(), defaultConfig, info)
        devices[id] = device
        val c = device.config
        ActivateDeviceResponse(
            ActivatedDevice(
                c.description, c.supervisorFeaturesEnabled, c.supervisorFeaturesLocked, c.supervisorPin,
                c.clockStateEditEnabled, c.employeeIds, c.featureFlags,
            ),
            Credentials(device.username, device.password),
        )
    }

    fun login(username: String, password: String): String = synchronized(lock) {
        val device = devices.values.firstOrNull { it.family == "RC" && it.username == username }
        if (device == null || device.password != password) throw HttpError(401, "BAD_AUTH", "Wrong username or password")
        if (device.deactivated) throw HttpError(403, "PERMISSION_DENIED", "Device deactivated")
        secret().also { rcSessions[it] = device.id }
    }

    fun enrollDd(code: String): DdSessionTokensResponse = synchronized(lock) {
        if (code !in enrollmentCodes) throw HttpError(400, "BAD_REQUEST", "Unknown enrolment code")
        val id = newId("dd-device")
        devices[id] = Device(id, "DD", id, "", defaultConfig)
        hub.registerDd(id)
        issueDdTokens(id)
    }

    fun refreshDd(refreshToken: String): DdSessionTokensResponse = synchronized(lock) {
        val (deviceId, expiry) = ddRefresh.remove(refreshToken)
            ?: throw HttpError(401, "BAD_AUTH", "Unknown refresh token")
        if (expiry.isBefore(now())) throw HttpError(401, "BAD_AUTH", "Refresh token expired")
        if (devices[deviceId]?.deactivated != false) throw HttpError(403, "PERMISSION_DENIED", "Device deactivated")
        issueDdTokens(deviceId)
    }

    private fun issueDdTokens(deviceId: String): DdSessionTokensResponse {
        val access = secret()
        val refresh = secret()
        val accessExpiry = now().plusSeconds(accessTtlSeconds)
        val refreshExpiry = now().plusSeconds(refreshTtlDays * 86_400)
        ddAccess[access] = deviceId to accessExpiry
        ddRefresh[refresh] = deviceId to refreshExpiry
        return DdSessionTokensResponse(access, refresh, accessExpiry.toString(), refreshExpiry.toString())
    }

    /** The device an Authorization value (bare token or "Bearer token") belongs to; 401 otherwise. */
    fun authenticate(authorization: String?): Device = synchronized(lock) {
        val token = authorization?.trim()?.removePrefix("Bearer ")?.trim()
            ?: throw HttpError(401, "BAD_AUTH", "Missing authorization")
        val deviceId = rcSessions[token]
            ?: ddAccess[token]?.let { (id, expiry) -> if (expiry.isAfter(now())) id else null }
            ?: throw HttpError(401, "BAD_AUTH", "Unknown or expired token")
        val device = devices.getValue(deviceId)
        if (device.deactivated) throw HttpError(403, "PERMISSION_DENIED", "Device deactivated")
        device
    }

    /** The device a socket token belongs to, or null. */
    fun deviceForToken(token: String?): Device? =
        try { authenticate(token) } catch (e: HttpError) { null }

    fun recordTelemetry(device: Device, info: DeviceInfo) = synchronized(lock) {
        device.info = info
        device.telemetry += info
    }

    // ---- employees and lookups ---------------------------------------------------------------

    /** Employees the device may see: its configured list, or all when the list is empty. */
    fun employeesFor(device: Device): List<Employee> = synchronized(lock) {
        val allowed = device.config.employeeIds
        employees.values.filter { allowed.isEmpty() || it.id in allowed }
    }

    fun isKnownEmployee(device: Device, employeeId: String) = employeesFor(device).any { it.id == employeeId }

    fun upsertEmployee(employee: Employee) {
        synchronized(lock) {
            val rev = (employees[employee.id]?.rev ?: 0) + 1
            employees[employee.id] = employee.copy(rev = rev, changedAt = now().toString())
        }
        hub.publish(Realtime.EMPLOYEES, null)
    }

    fun lookups(): List<LookupEntry> = synchronized(lock) { lookups.values.toList() }

    fun upsertLookup(entry: LookupEntry) {
        synchronized(lock) { lookups[entry.id] = entry }
        hub.publish(Realtime.LOOKUPS, null)
    }

    fun setLookupDescriptions(descriptions: List<String>) {
        synchronized(lock) { lookupDescriptions = descriptions }
        hub.publish(Realtime.LOOKUPS, null)
    }

    // ---- devices -----------------------------------------------------------------------------

    fun device(id: String): Device = synchronized(lock) {
        devices[id] ?: throw HttpError(404, "BAD_REQUEST", "No device $id")
    }

    fun devices(): List<Device> = synchronized(lock) { devices.values.toList() }

    fun configure(id: String, config: DeviceConfig) {
        synchronized(lock) { device(id).config = config }
        hub.publish(Realtime.DEVICE_CONFIG, null, onlyDevice = id)
    }

    fun deactivate(id: String) {
        synchronized(lock) { device(id).deactivated = true }
        hub.publish(Realtime.DEACTIVATED, null, onlyDevice = id)
    }

    // ---- clocks ------------------------------------------------------------------------------

    fun clocks(): List<StoredClock> = synchronized(lock) { clocks.toList() }

    /** RC upload: a repeat of a clock already held (same employee, instant and state) keeps its id. */
    fun addRcClock(device: Device, dto: ClockDto): String? {
        val stored = synchronized(lock) {
            if (!isKnownEmployee(device, dto.employeeId)) return null
            clocks.firstOrNull {
                it.employeeId == dto.employeeId && it.timestamp == dto.timestamp &&
                    StoredClock.keyState(it.attendanceState) == StoredClock.keyState(dto.attendanceState)
            }?.let { return it.id }
            StoredClock(
                newId("clock"), device.id, dto.employeeId, dto.timeId, dto.timestamp, dto.mode,
                dto.attendanceState, dto.lookup1, dto.lookup2, dto.lookup3, dto.quantity,
            ).also { clocks += it }
        }
        hub.publish(Realtime.CLOCKED, json.encodeToJsonElement(stored.toRc()).jsonObject, exceptDevice = device.id)
        return stored.id
    }

    /**
     * DD upload, one result per clock in request order: the new public id, or "ERR:<reason>" with
     * the server's state of the clock it clashes with. An edit entry changes the held clock's state.
     */
    fun addDdClocks(device: Device, pushed: List<DdClockPushDto>): DdEmployeeClockResponse {
        val results = ArrayList<String>()
        val states = ArrayList<DdClockServerState?>()
        val accepted = ArrayList<StoredClock>()
        synchronized(lock) {
            for (p in pushed) {
                val held = clocks.firstOrNull { it.employeeId == p.employeeId && it.timestamp == p.timestamp }
                when {
                    !isKnownEmployee(device, p.employeeId) -> { results += "ERR:unknown-employee"; states += null }
                    p.isStateEdit == true && held != null -> {
                        if (!device.config.clockStateEditEnabled) {
                            results += "ERR:edit-not-allowed"; states += held.serverState()
                        } else {
                            held.originalAttendanceState = held.originalAttendanceState ?: held.attendanceState
                            held.attendanceState = p.attendanceState
                            held.stateChangedAt = p.stateChangedAt ?: now().toEpochMilli()
                            results += held.id; states += held.serverState(); accepted += held
                        }
                    }
                    held != null && StoredClock.keyState(held.attendanceState) == StoredClock.keyState(p.attendanceState) -> {
                        results += "ERR:duplicate"; states += held.serverState()
                    }
                    else -> {
                        val c = StoredClock(
                            newId("clock"), device.id, p.employeeId, p.employeeId, p.timestamp, p.mode,
                            p.attendanceState, p.lookup1, p.lookup2, p.lookup3, p.quantity, p.coordinates,
                        )
                        clocks += c
                        results += c.id; states += c.serverState(); accepted += c
                    }
                }
            }
        }
        accepted.forEach {
            hub.publish(Realtime.CLOCKED, json.encodeToJsonElement(it.toRc()).jsonObject, exceptDevice = device.id)
        }
        return DdEmployeeClockResponse(results, states)
    }

    private fun StoredClock.serverState() = DdClockServerState(attendanceState, originalAttendanceState, stateChangedAt)

    private fun clocksOf(employeeId: String, from: Long, to: Long) = synchronized(lock) {
        clocks.filter { it.employeeId == employeeId && it.timestamp in from..to }
    }

    /** RC reconcile: the employee's clocks in range whose id the device's Bloom filter lacks. */
    fun missingRc(employeeId: String, request: SyncMissingV2Request): List<ClockDto> {
        val held = BloomFilter.parseOrNull(request.filter)
        return clocksOf(employeeId, request.from, request.to)
            .filter { held == null || !held.mightContain(it.id) }
            .map { it.toRc() }
    }

    /**
     * DD reconcile: nothing when the device's held hash matches the server's keys; else the
     * records whose natural key its filter lacks, or all of them (fullResend) without a filter.
     */
    fun missingDd(request: DdClockSyncRequest): DdClockSyncResponse {
        val inRange = clocksOf(request.employeePublicId, request.from, request.to)
        if (heldHash(inRange.map { it.naturalKey }) == request.heldHash) return DdClockSyncResponse(emptyList(), false)
        val held = BloomFilter.parseOrNull(request.filter)
            ?: return DdClockSyncResponse(inRange.map { it.toDd() }, true)
        return DdClockSyncResponse(inRange.filter { !held.mightContain(it.naturalKey) }.map { it.toDd() }, false)
    }

    // ---- biometric templates -----------------------------------------------------------------

    fun templates(): List<StoredTemplate> = synchronized(lock) { templates.values.toList() }

    fun addTemplate(employeeId: String, type: String, data: String, raw: String): StoredTemplate = synchronized(lock) {
        StoredTemplate(newId("template"), 1, employeeId, type, data, raw, now()).also { templates[it.id] = it }
    }

    /** Marks the employee's templates deleted; returns the ids it knew. */
    fun deleteTemplates(employeeId: String, ids: List<String>): List<String> = synchronized(lock) {
        ids.mapNotNull { id ->
            templates[id]?.takeIf { it.employeeId == employeeId }?.also {
                it.deletedAt = now(); it.modifiedAt = now(); it.rev++
            }?.id
        }
    }

    /** The employee's templates changed since [since], less those in [except] (this request's own). */
    fun templatesChangedSince(employeeId: String, since: Instant, except: Set<String>): Pair<List<StoredTemplate>, List<String>> =
        synchronized(lock) {
            val changed = templates.values.filter { it.employeeId == employeeId && it.id !in except && !it.modifiedAt.isBefore(since) }
            changed.filter { it.deletedAt == null } to changed.filter { it.deletedAt != null }.map { it.id }
        }

    companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }

        /** The app's HeldHash: SHA-256 (lowercase hex) of the sorted keys joined by newlines. */
        fun heldHash(keys: List<String>): String = MessageDigest.getInstance("SHA-256")
            .digest(keys.sorted().joinToString("\n").toByteArray())
            .joinToString("") { "%02x".format(it) }

        /** ISO date-time as the app writes it (offset or zone); a blank or bad one means "from the start". */
        fun parseInstant(text: String?): Instant {
            val t = text?.trim()?.replace(' ', '+').orEmpty()
            if (t.isEmpty()) return Instant.EPOCH
            return runCatching { OffsetDateTime.parse(t).toInstant() }
                .recoverCatching { ZonedDateTime.parse(t).toInstant() }
                .recoverCatching { Instant.parse(t) }
                .getOrDefault(Instant.EPOCH)
        }
    }
}
