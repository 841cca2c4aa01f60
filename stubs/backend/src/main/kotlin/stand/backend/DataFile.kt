/*
 * Stand-in for the app's backend: the data file it is given at start (employees, lookups, device
 * configuration, the activation tokens and enrolment codes it accepts, the update it offers).
 * sample-data.json beside the pom is a small example.
 */
package stand.backend

import kotlinx.serialization.Serializable

@Serializable
data class DataFile(
    val accountName: String = "Sample account",
    /** RC activation tokens (the QR's "v2-..." string) accepted by POST /device/activate/{token}. */
    val activationTokens: List<String> = emptyList(),
    /** DD Connect enrolment codes accepted by POST /v1/device/auth/enroll. */
    val enrollmentCodes: List<String> = emptyList(),
    /** RC devices provisioned beforehand (as an MDM's device_config names them): they log in at once. */
    val managedDevices: List<ManagedDevice> = emptyList(),
    /** DD devices provisioned beforehand (an MDM's auth.accessToken / auth.refreshToken). */
    val managedDdDevices: List<ManagedDdDevice> = emptyList(),
    val device: DeviceConfig = DeviceConfig(),
    val employees: List<Employee> = emptyList(),
    val lookupDescriptions: List<String> = listOf("Lookup 1", "Lookup 2", "Lookup 3"),
    val lookups: List<LookupEntry> = emptyList(),
    val clockBloomFilterSizeHint: Int = 1000,
    /** DD access token lifetime; an expired one gets 401, which makes the app refresh it. */
    val accessTokenSeconds: Long = 3600,
    val refreshTokenDays: Long = 30,
    val update: Update = Update(),
)

@Serializable
data class ManagedDevice(val username: String, val password: String)

@Serializable
data class ManagedDdDevice(val accessToken: String, val refreshToken: String)

/** Configuration every new device starts with (both families read it). */
@Serializable
data class DeviceConfig(
    val description: String = "Kiosk",
    val supervisorFeaturesEnabled: Boolean = true,
    val supervisorFeaturesLocked: Boolean = true,
    val supervisorPin: String = "1234",
    val clockStateEditEnabled: Boolean = false,
    /** Employees the device may clock; empty means all. */
    val employeeIds: List<String> = emptyList(),
    val featureFlags: Map<String, Boolean> = emptyMap(),
    /** DD device settings: key to value (valueType 0). */
    val settings: Map<String, String> = emptyMap(),
)

@Serializable
data class Employee(
    val id: String,
    val number: String,
    val timeId: String = id,
    val firstName: String,
    val lastName: String,
    val isActive: Boolean = true,
    val employeeGroupId: String = "",
    val timeGroupId: String = "",
    val jobDescriptionId: String = "",
    val rev: Int = 1,
    val deletedAt: String? = null,
    /** When it last changed (ISO instant); set by the stand-in, read by DD's ?since=. */
    val changedAt: String? = null,
)

@Serializable
data class LookupEntry(
    val id: String,
    /** 1, 2 or 3. */
    val category: Int,
    val code: String,
    val description: String,
    val deletedAt: String? = null,
)

@Serializable
data class Update(
    val versionString: String = "2026.10.1",
    val versionCode: Long = 4045,
    val mandatory: Boolean = false,
    /** APK file to serve, relative to the data file; without one a small archive is made at start. */
    val apkFile: String? = null,
)
