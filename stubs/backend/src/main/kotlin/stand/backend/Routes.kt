/*
 * Stand-in for the app's backend: its HTTP routes. RC (served at / and under /v2, the path of the
 * app's fallback base URL), DD Connect (/v1/device/...), Socket.IO (/socket.io, /v2/socket.io), the
 * update manifest and APK (/updates/...), and /_stand-in/... for a run to look at what was kept and
 * to change data (which the realtime channels then announce).
 */
package stand.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.origin
import io.ktor.server.request.header
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/** The update the stand-in offers: its manifest fields and the file served for it. */
class ServedUpdate(val update: Update, val fileName: String, val bytes: ByteArray, val md5: String)

suspend inline fun <reified T> ApplicationCall.body(): T = try {
    Store.json.decodeFromString<T>(receiveText().ifBlank { "{}" })
} catch (e: IllegalArgumentException) {
    throw HttpError(400, "BAD_REQUEST", "Bad request body: ${e.message}")
}

suspend inline fun <reified T> ApplicationCall.send(value: T, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(Store.json.encodeToString(value), ContentType.Application.Json, status)

fun Application.standIn(store: Store, served: ServedUpdate, pollHoldMs: Long) {
    install(IgnoreTrailingSlash)
    intercept(ApplicationCallPipeline.Call) {
        try {
            proceed()
        } catch (e: HttpError) {
            call.send(ServerError(e.code, e.message.orEmpty()), HttpStatusCode.fromValue(e.status))
        }
    }
    routing {
        api(store, pollHoldMs)
        route("/v2") { api(store, pollHoldMs) }
        updates(served)
        admin(store)
    }
}

private fun ApplicationCall.device(store: Store) = store.authenticate(request.header("Authorization"))

private fun Route.api(store: Store, pollHoldMs: Long) {
    rc(store)
    route("/v1/device") { dd(store, pollHoldMs) }
    route("/socket.io") { socketIo(store) }
}

private fun Route.rc(store: Store) {
    post("/device/activate/{token}") {
        val request = call.body<ActivateDeviceRequest>()
        call.send(store.activateRc(call.parameters["token"]!!, request.deviceInfo))
    }
    post("/session") {
        val login = call.body<Credentials>()
        call.send(LoginResponse(store.login(login.username, login.password)))
    }
    get("/session") {
        call.device(store)
        call.send(SessionInformation(store.accountName))
    }
    get("/employee/latest") {
        val device = call.device(store)
        val includeDeactivated = call.parameters["includeDeactivated"] != "false"
        call.send(GetEmployeesResponse(
            store.employeesFor(device)
                .filter { it.deletedAt == null && (it.isActive || includeDeactivated) }
                .map { EmployeeDto(it.id, it.rev.toString(), it.number, it.timeId, it.firstName, it.lastName,
                    it.isActive, it.employeeGroupId, it.timeGroupId, it.jobDescriptionId) }
        ))
    }
    post("/clock") {
        val device = call.device(store)
        val id = store.addRcClock(device, call.body<ClockDto>())
            ?: throw HttpError(400, "BAD_REQUEST", "Unknown employee")
        call.send(CreateClockResponse(id))
    }
    post("/clock/{employeeId}/batch") {
        val device = call.device(store)
        val batch = call.body<CreateClockBatchRequest>()
        call.send(CreateClockBatchResponse(batch.clocks.map { c -> store.addRcClock(device, c)?.let(::CreateClockResponse) }))
    }
    post("/clock/sync-v2/{employeeId}") {
        call.device(store)
        call.send(SyncMissingV2Response(store.missingRc(call.parameters["employeeId"]!!, call.body())))
    }
    route("/state/device-config") {
        get {
            val c = call.device(store).config
            call.send(GetDeviceConfigurationResponse(RcDeviceConfiguration(
                c.description, c.supervisorFeaturesEnabled, c.supervisorFeaturesLocked, c.supervisorPin, c.employeeIds)))
        }
        get("/tunable-state") {
            call.device(store)
            call.send(GetDeviceTunableStateResponse(store.bloomSizeHint))
        }
        post("/telemetry") {
            store.recordTelemetry(call.device(store), call.body<SendDeviceTelemetryRequest>().deviceInfo)
            call.respondText("{}", ContentType.Application.Json)
        }
        get("/lookup-definitions") {
            call.device(store)
            val d = store.lookupDescriptions + List(3) { "" }
            call.send(GetLookupDefinitionsResponse(d[0], d[1], d[2]))
        }
        get("/lookup-entries/{category}") {
            call.device(store)
            val category = call.parameters["category"]!!.toIntOrNull()
            call.send(GetLookupCategoryEntriesResponse(
                store.lookups().filter { it.category == category }
                    .map { LookupEntryDto(it.id, it.code, it.description, it.deletedAt, it.deletedAt?.let { "admin" }) }
            ))
        }
    }
    post("/biometric-template/{employeeId}") {
        call.device(store)
        val r = call.body<CreateSingleBiometricTemplateRequest>()
        val t = store.addTemplate(call.parameters["employeeId"]!!, r.templateType, r.templateData, r.rawImageData)
        call.send(CreateTemplateResponse(t.id, t.rev.toString()))
    }
    post("/biometric-template/sync/{employeeId}") {
        call.device(store)
        val employeeId = call.parameters["employeeId"]!!
        val since = Store.parseInstant(call.request.queryParameters["since"])
        val r = call.body<SyncBiometricTemplatesRequest>()
        val saved = r.templates.map { store.addTemplate(employeeId, it.templateType, it.templateData, it.rawImageData) }
        val deleted = store.deleteTemplates(employeeId, r.deletedIds)
        val (changed, gone) = store.templatesChangedSince(employeeId, since, (saved.map { it.id } + deleted).toSet())
        call.send(SyncBiometricTemplatesResponse(
            saved.map { CreateTemplateResponse(it.id, it.rev.toString()) },
            changed.map { AuthenticationTemplateDto(it.id, it.employeeId, it.templateType, it.templateData, it.rawImageData, it.modifiedAt.toString()) },
            gone,
        ))
    }
}

private fun Route.dd(store: Store, pollHoldMs: Long) {
    post("/auth/enroll") { call.send(store.enrollDd(call.body<DdEnrollRequest>().enrollmentCode)) }
    post("/auth/refresh-session") { call.send(store.refreshDd(call.body<DdRefreshSessionRequest>().refreshToken)) }
    post("/clock-record/sync") {
        call.device(store)
        call.send(store.missingDd(call.body()))
    }
    post("/employee-clock") {
        val device = call.device(store)
        call.send(store.addDdClocks(device, call.body<DdEmployeeClockRequest>().clocks))
    }
    get("/employee") {
        val device = call.device(store)
        val since = call.request.queryParameters["since"]?.let(Store::parseInstant)
        val syncedAt = store.now().toString()
        call.send(DdGetEmployeesResponse(
            store.employeesFor(device)
                .filter { since == null || !Store.parseInstant(it.changedAt).isBefore(since) }
                .map { DdEmployeeDto(it.id, it.number, it.rev.toString(), it.firstName, it.lastName, it.isActive, it.deletedAt) },
            syncedAt,
        ))
    }
    post("/biometric-template") {
        call.device(store)
        val r = call.body<DdCreateBiometricTemplateRequest>()
        call.send(DdCreateBiometricTemplateResponse(store.addTemplate(r.employeePublicId, r.templateType, r.templateData, r.rawImageData).id))
    }
    post("/biometric-template/sync") {
        call.device(store)
        val r = call.body<DdSyncBiometricTemplatesRequest>()
        val saved = r.templates.map { store.addTemplate(r.employeePublicId, it.templateType, it.templateData, it.rawImageData) }
        val deleted = store.deleteTemplates(r.employeePublicId, r.deletedIds)
        val (changed, gone) = store.templatesChangedSince(r.employeePublicId, Store.parseInstant(r.since), (saved.map { it.id } + deleted).toSet())
        call.send(DdSyncBiometricTemplatesResponse(
            saved.map { it.id },
            changed.map { DdBiometricTemplateDto(it.id, it.employeeId, it.templateType, it.templateData, it.rawImageData, it.modifiedAt.toString(), null) },
            gone,
            store.now().toString(),
        ))
    }
    get("/lookup") {
        call.device(store)
        call.send(DdLookupResponse(
            store.lookupDescriptions.take(3).mapIndexed { i, d -> DdLookupGroupingDto("Lookup${i + 1}", d) },
            store.lookups().map { DdLookupEntryDto(it.id, "Lookup${it.category}", it.code, it.description, it.deletedAt) },
        ))
    }
    get("/config") {
        val c = call.device(store).config
        call.send(DdDeviceConfigResponse(
            c.description,
            listOf(
                DdDeviceSettingDto("supervisor.enabled", 0, c.supervisorFeaturesEnabled.toString()),
                DdDeviceSettingDto("supervisor.locked", 0, c.supervisorFeaturesLocked.toString()),
                DdDeviceSettingDto("supervisor.pin", 0, c.supervisorPin),
                DdDeviceSettingDto("clock.state-edit.enabled", 0, c.clockStateEditEnabled.toString()),
            ) + c.settings.map { (k, v) -> DdDeviceSettingDto(k, 0, v) },
            c.featureFlags.map { (k, v) -> DdFeatureFlagDto(k, v) },
        ))
    }
    get("/sync-config") {
        call.device(store)
        call.send(DdSyncConfigResponse(store.bloomSizeHint))
    }
    post("/telemetry") {
        val device = call.device(store)
        val t = call.body<DdTelemetryRequest>()
        store.recordTelemetry(device, DeviceInfo(t.make, t.model, t.platform, t.platformVersion, t.clientVersion))
        call.respondText("{}", ContentType.Application.Json)
    }
    get("/notification") {
        val device = call.device(store)
        call.send(DdNotificationsResponse(store.hub.pollDd(device.id, pollHoldMs)))
    }
}

private val textPlain = ContentType.Text.Plain.withParameter("charset", "UTF-8")

private fun Route.socketIo(store: Store) {
    get {
        val sid = call.request.queryParameters["sid"]
        when {
            sid == null -> {
                // Any transport other than polling gets code 5 here, just as a wrong EIO does. An
                // Engine.IO server that offers websocket would accept a websocket handshake, and
                // it answers an unknown transport with code 0.
                if (call.request.queryParameters["EIO"] != "4" || call.request.queryParameters["transport"] != "polling") {
                    call.respondText("{\"code\":5,\"message\":\"Unsupported protocol version\"}", ContentType.Application.Json, HttpStatusCode.BadRequest)
                    return@get
                }
                val device = store.deviceForToken(call.request.queryParameters["authorization"])
                if (device == null) {
                    call.respondText("{\"code\":4,\"message\":\"Forbidden\"}", ContentType.Application.Json, HttpStatusCode.Forbidden)
                    return@get
                }
                call.respondText(store.hub.open(device.id), textPlain)
            }
            !store.hub.knows(sid) ->
                call.respondText("{\"code\":1,\"message\":\"Session ID unknown\"}", ContentType.Application.Json, HttpStatusCode.BadRequest)
            else -> call.respondText(store.hub.poll(sid), textPlain)
        }
    }
    post {
        val sid = call.request.queryParameters["sid"]
        if (!store.hub.knows(sid)) {
            call.respondText("{\"code\":1,\"message\":\"Session ID unknown\"}", ContentType.Application.Json, HttpStatusCode.BadRequest)
            return@post
        }
        store.hub.receive(sid!!, call.receiveText())
        call.respondText("ok", textPlain)
    }
}

private fun Route.updates(served: ServedUpdate) {
    get("/updates/{path...}") {
        val path = call.parameters.getAll("path").orEmpty()
        val name = path.lastOrNull().orEmpty()
        val dir = path.dropLast(1).joinToString("/")
        when {
            name.endsWith(".json") -> {
                val scheme = call.request.origin.scheme
                val port = call.request.port()
                val portPart = if ((scheme == "https" && port == 443) || (scheme == "http" && port == 80)) "" else ":$port"
                val u = served.update
                call.send(UpdateManifestDto(u.versionString, u.versionCode,
                    "$scheme://${call.request.host()}$portPart/updates/$dir/${served.fileName}", served.md5, u.mandatory))
            }
            name == served.fileName ->
                call.respondBytes(served.bytes, ContentType.parse("application/vnd.android.package-archive"))
            else -> throw HttpError(404, "BAD_REQUEST", "No such file")
        }
    }
}

@Serializable
private data class DeviceState(
    val id: String, val family: String, val deactivated: Boolean, val info: DeviceInfo?,
    val telemetry: List<DeviceInfo>, val config: DeviceConfig,
)

@Serializable
private data class TemplateState(val id: String, val employeeId: String, val templateType: String, val modifiedAt: String, val deleted: Boolean)

@Serializable
private data class StateDump(
    val devices: List<DeviceState>, val clocks: List<ClockDto>, val templates: List<TemplateState>,
    val connectedSockets: Int,
)

private fun Route.admin(store: Store) = route("/_stand-in") {
    get("/state") {
        call.send(StateDump(
            store.devices().map { DeviceState(it.id, it.family, it.deactivated, it.info, it.telemetry.toList(), it.config) },
            store.clocks().map { it.toRc() },
            store.templates().map { TemplateState(it.id, it.employeeId, it.templateType, it.modifiedAt.toString(), it.deletedAt != null) },
            store.hub.connectedSockets(),
        ))
    }
    post("/emit") {
        val r = call.body<EmitRequest>()
        val change = Realtime.of(r.event) ?: throw HttpError(400, "BAD_REQUEST", "Unknown event ${r.event}")
        store.hub.publish(change, r.data, onlyDevice = r.deviceId)
        call.respond(HttpStatusCode.NoContent)
    }
    post("/employees") {
        store.upsertEmployee(call.body())
        call.respond(HttpStatusCode.NoContent)
    }
    post("/lookups") {
        store.upsertLookup(call.body())
        call.respond(HttpStatusCode.NoContent)
    }
    post("/lookup-descriptions") {
        store.setLookupDescriptions(call.body())
        call.respond(HttpStatusCode.NoContent)
    }
    post("/devices/{id}/config") {
        store.configure(call.parameters["id"]!!, call.body())
        call.respond(HttpStatusCode.NoContent)
    }
    post("/devices/{id}/deactivate") {
        store.deactivate(call.parameters["id"]!!)
        call.respond(HttpStatusCode.NoContent)
    }
}
