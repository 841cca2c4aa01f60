/*
 * Stand-in for the app's backend (both families: RC and DD Connect). Wire shapes: the JSON bodies
 * the app's DTOs read and write (core.api.*, core.data.models, feature.activation.data,
 * feature.sync.data.realtime, feature.updates), written here from those DTOs' field names.
 */
package stand.backend

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// ---- shared / RC ----------------------------------------------------------------------------

@Serializable
data class ServerError(val errorCode: String, val message: String)

@Serializable
data class DeviceInfo(
    val make: String,
    val model: String,
    val platform: String,
    val platformVersion: String,
    val clientVersion: String,
)

@Serializable
data class ActivateDeviceRequest(val deviceInfo: DeviceInfo? = null)

/** Activation's device block (core.data.models.DeviceConfigurationDto). */
@Serializable
data class ActivatedDevice(
    val description: String,
    val supervisorFeaturesEnabled: Boolean,
    val supervisorFeaturesLocked: Boolean,
    val supervisorPin: String,
    val clockStateEditEnabled: Boolean,
    val employeeIds: List<String>,
    val featureFlags: Map<String, Boolean>,
)

@Serializable
data class Credentials(val username: String, val password: String)

@Serializable
data class ActivateDeviceResponse(val device: ActivatedDevice, val credentials: Credentials)

@Serializable
data class LoginResponse(val sessionToken: String)

@Serializable
data class SessionInformation(val accountName: String)

/** core.api.device.DeviceConfigurationDto. */
@Serializable
data class RcDeviceConfiguration(
    val description: String,
    val supervisorFeaturesEnabled: Boolean,
    val supervisorFeaturesLocked: Boolean,
    val supervisorPin: String,
    val employeeIds: List<String>,
)

@Serializable
data class GetDeviceConfigurationResponse(val device: RcDeviceConfiguration)

@Serializable
data class GetDeviceTunableStateResponse(val clockMissingSyncBloomFilterSizeHint: Int)

@Serializable
data class SendDeviceTelemetryRequest(val deviceInfo: DeviceInfo)

@Serializable
data class ClockDto(
    val _id: String? = null,
    val employeeId: String,
    val timeId: String,
    val timestamp: Long,
    val mode: Int,
    val attendanceState: String,
    val lookup1: String = "0",
    val lookup2: String = "0",
    val lookup3: String = "0",
    val quantity: Double = 0.0,
)

@Serializable
data class CreateClockResponse(val id: String)

@Serializable
data class CreateClockBatchRequest(val clocks: List<ClockDto>)

@Serializable
data class CreateClockBatchResponse(val results: List<CreateClockResponse?>)

@Serializable
data class SyncMissingV2Request(val from: Long, val to: Long, val filter: String = "")

@Serializable
data class SyncMissingV2Response(val missing: List<ClockDto>)

@Serializable
data class EmployeeDto(
    val _id: String,
    val _rev: String,
    val number: String,
    val timeId: String,
    val firstName: String,
    val lastName: String,
    val isActive: Boolean,
    val employeeGroupId: String,
    val timeGroupId: String,
    val jobDescriptionId: String,
)

@Serializable
data class GetEmployeesResponse(val employees: List<EmployeeDto>)

@Serializable
data class GetLookupDefinitionsResponse(
    val lookup1Description: String,
    val lookup2Description: String,
    val lookup3Description: String,
)

@Serializable
data class LookupEntryDto(
    val _id: String,
    val systemId: String,
    val description: String,
    val deletedAt: String?,
    val deletedBy: String?,
)

@Serializable
data class GetLookupCategoryEntriesResponse(val entries: List<LookupEntryDto>)

@Serializable
data class CreateSingleBiometricTemplateRequest(
    val templateType: String,
    val templateData: String,
    val rawImageData: String,
)

@Serializable
data class CreateTemplateResponse(val id: String, val rev: String)

@Serializable
data class SyncBiometricTemplatesRequest(
    val templates: List<CreateSingleBiometricTemplateRequest> = emptyList(),
    val deletedIds: List<String> = emptyList(),
)

@Serializable
data class AuthenticationTemplateDto(
    val _id: String?,
    val employeeId: String,
    val templateType: String,
    val templateData: String,
    val rawImageData: String,
    val modifiedAt: String,
)

@Serializable
data class SyncBiometricTemplatesResponse(
    val saveResults: List<CreateTemplateResponse?>,
    val templates: List<AuthenticationTemplateDto>,
    val deletedIds: List<String>,
)

// ---- DD Connect -------------------------------------------------------------------------------

@Serializable
data class DdEnrollRequest(val enrollmentCode: String)

@Serializable
data class DdRefreshSessionRequest(val refreshToken: String)

@Serializable
data class DdSessionTokensResponse(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAt: String,
    val refreshTokenExpiresAt: String,
)

@Serializable
data class DdCoordinates(val latitude: Double, val longitude: Double, val altitude: Double = 0.0)

@Serializable
data class DdClockPushDto(
    val employeeId: String,
    val timestamp: Long,
    val mode: Int,
    val attendanceState: String,
    val quantity: Double = 0.0,
    val lookup1: String = "0",
    val lookup2: String = "0",
    val lookup3: String = "0",
    val coordinates: DdCoordinates? = null,
    val isStateEdit: Boolean? = null,
    val originalAttendanceState: String? = null,
    val stateChangedAt: Long? = null,
)

@Serializable
data class DdEmployeeClockRequest(val clocks: List<DdClockPushDto>)

@Serializable
data class DdClockServerState(
    val attendanceState: String,
    val originalAttendanceState: String? = null,
    val stateChangedAt: Long? = null,
)

@Serializable
data class DdEmployeeClockResponse(val results: List<String>, val serverStates: List<DdClockServerState?>?)

@Serializable
data class DdClockSyncRequest(
    val employeePublicId: String,
    val from: Long,
    val to: Long,
    val filter: String = "",
    val heldHash: String = "",
)

@Serializable
data class DdClockRecordDto(
    val publicId: String,
    val clockRawInboxPublicId: String? = null,
    val employeePublicId: String,
    val timestamp: Long,
    val localDate: String? = null,
    val mode: Int,
    val attendanceState: String,
    val quantity: Double = 0.0,
    val lookup1ExportCode: String = "0",
    val lookup2ExportCode: String = "0",
    val lookup3ExportCode: String = "0",
    val coordinates: DdCoordinates? = null,
    val originalAttendanceState: String? = null,
    val stateChangedAt: Long? = null,
)

@Serializable
data class DdClockSyncResponse(val records: List<DdClockRecordDto>, val fullResend: Boolean)

@Serializable
data class DdEmployeeDto(
    val employeePublicId: String,
    val employeeNumber: String?,
    val employeeRevision: String,
    val employeeFirstName: String,
    val employeeLastName: String,
    val isActive: Boolean,
    val deletedAt: String?,
)

@Serializable
data class DdGetEmployeesResponse(val employees: List<DdEmployeeDto>, val syncedAt: String)

@Serializable
data class DdLookupGroupingDto(val category: String, val description: String)

@Serializable
data class DdLookupEntryDto(
    val publicId: String,
    val category: String,
    val exportCode: String,
    val description: String,
    val deletedAt: String?,
)

@Serializable
data class DdLookupResponse(val groupings: List<DdLookupGroupingDto>, val entries: List<DdLookupEntryDto>)

@Serializable
data class DdDeviceSettingDto(val key: String, val valueType: Int = 0, val value: String)

@Serializable
data class DdFeatureFlagDto(val key: String, val value: Boolean)

@Serializable
data class DdDeviceConfigResponse(
    val description: String,
    val deviceSettings: List<DdDeviceSettingDto>,
    val featureFlags: List<DdFeatureFlagDto>,
)

@Serializable
data class DdSyncConfigResponse(val clockBloomFilterSizeHint: Int)

@Serializable
data class DdTelemetryRequest(
    val make: String,
    val model: String,
    val platform: String,
    val platformVersion: String,
    val clientVersion: String,
)

@Serializable
data class DdBiometricTemplatePayload(val templateType: String, val templateData: String, val rawImageData: String)

@Serializable
data class DdCreateBiometricTemplateRequest(
    val employeePublicId: String,
    val templateType: String,
    val templateData: String,
    val rawImageData: String,
)

@Serializable
data class DdCreateBiometricTemplateResponse(val publicId: String)

@Serializable
data class DdSyncBiometricTemplatesRequest(
    val employeePublicId: String,
    val since: String? = null,
    val templates: List<DdBiometricTemplatePayload> = emptyList(),
    val deletedIds: List<String> = emptyList(),
)

@Serializable
data class DdBiometricTemplateDto(
    val publicId: String?,
    val employeePublicId: String,
    val templateType: String,
    val templateData: String,
    val rawImageData: String,
    val modifiedAt: String,
    val deletedAt: String?,
)

@Serializable
data class DdSyncBiometricTemplatesResponse(
    val saveResults: List<String?>,
    val templates: List<DdBiometricTemplateDto>,
    val deletedIds: List<String>,
    val syncedAt: String?,
)

@Serializable
data class DdNotificationDto(val type: String, val createdAt: String?)

@Serializable
data class DdNotificationsResponse(val notifications: List<DdNotificationDto>)

// ---- updates ----------------------------------------------------------------------------------

@Serializable
data class UpdateManifestDto(
    val versionString: String,
    val versionCode: Long,
    val url: String,
    val checksum: String,
    val mandatory: Boolean,
)

/** A change a run asks the stand-in to announce (see Admin routes). */
@Serializable
data class EmitRequest(val event: String, val data: JsonObject? = null, val deviceId: String? = null)
