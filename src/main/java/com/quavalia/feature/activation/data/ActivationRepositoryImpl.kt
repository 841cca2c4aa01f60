/*
 * Turns a scanned QR payload, MDM configuration or credentials into a provisioned device, and
 * persists what each activation path produces. A payload is first classified, then routed by the
 * caller to one activation method. Offline activation decodes a Base64 JSON blob and writes
 * session, configuration and settings locally without any network call. RC activation and login
 * post JSON over Ktor and fold every failure into a DataError.Network result. DD Connect
 * enrollment and MDM V2 provisioning both end in persistDdProvisioning, which stores the tokens
 * and then switches the backend kind to DDConnect.
 */
package com.quavalia.feature.activation.data

import com.quavalia.core.data.mappers.fromDto
import com.quavalia.core.data.mappers.toDto
import com.quavalia.core.data.models.LoginRequest
import com.quavalia.core.data.models.LoginResponse
import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.DdTokenStorage
import com.quavalia.core.domain.ProvisioningStore
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.device.DeviceActivationResult
import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.device.DeviceInfo
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.mdm.DeviceProvisioningConfig
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV1
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV2
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.settings.toSettingValue
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import com.quavalia.feature.activation.data.enroll.KtorDdEnrollDataSource
import com.quavalia.feature.activation.domain.ActivationRepository
import com.quavalia.feature.activation.domain.ScannedPayload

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
import java.util.Base64
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class ActivationRepositoryImpl(
    private val httpClient: HttpClient,
    private val mdmProviderAdapter: MDMProviderAdapter,
    private val sessionStorage: SessionStorage,
    private val settingRepository: SettingRepository,
    private val ddEnrollDataSource: KtorDdEnrollDataSource,
    private val provisioningStore: ProvisioningStore,
    private val ddTokenStorage: DdTokenStorage,
) : ActivationRepository {

    /**
     * Maps the parser's result onto the domain ScannedPayload, copying fields one for one. The
     * RcOffline case carries the whole unparsed raw string rather than any parsed field.
     */
    override fun classify(rawPayload: String): ScannedPayload {
        val parsed = QrPayloadParser.parse(rawPayload)
        return when (parsed) {
            is ProvisioningPayload.RcV2 -> ScannedPayload.RcV2(parsed.token)
            is ProvisioningPayload.DdConnect -> ScannedPayload.DdConnect(parsed.baseUrl, parsed.code)
            is ProvisioningPayload.RcOffline -> ScannedPayload.RcOffline(rawPayload)
            // A null from the parser means no known format matched. This yields Unrecognized
            // instead of throwing, so classify never fails on arbitrary input.
            null -> ScannedPayload.Unrecognized
        }
    }

    override suspend fun performOfflineActivation(token: String) {
        // The MIME decoder ignores line breaks and other non-alphabet characters inside the token.
        // Invalid Base64 throws IllegalArgumentException, and a blob that does not match
        // OfflineActivationBlob throws SerializationException. Neither is caught here, so both
        // reach the caller instead of becoming a Result.
        val decoded = String(Base64.getMimeDecoder().decode(token))
        val payload = Json.decodeFromString<OfflineActivationBlob>(decoded)

        // isNotBlank treats a whitespace-only URL such as "  " as missing, so that blob selects
        // RC.
        if (payload.baseUrl.isNotBlank()) {
            provisioningStore.setBaseUrl(payload.baseUrl)
            provisioningStore.setBackendKind(BackendKind.DDConnect)
        } else {
            // Without a backend URL in the blob, persist a blank one and fall back to RC.
            provisioningStore.setBaseUrl("")
            provisioningStore.setBackendKind(BackendKind.RC)
        }

        // Offline-only: persist a sentinel session token so the device counts as activated,
        // plus the account name from the blob.
        sessionStorage.setSessionToken("offline")
        sessionStorage.setAccountName(payload.accountName)
        // Offline devices are always marked Standalone, whatever the blob contains.
        sessionStorage.setDeviceType(DeviceType.Standalone)
        // These values match the supervisor settings upserted below: enabled, unlocked, empty PIN.
        // Only the description comes from the blob.
        sessionStorage.setConfiguration(
            DeviceConfiguration(
                description = payload.deviceName,
                supervisorFeaturesEnabled = true,
                supervisorFeaturesLocked = false,
                supervisorPin = "",
                employeeIds = emptyList(),
            )
        )
        // The flag is stored as the literal string "true" with a Boolean type, unlike the
        // toSettingValue calls that follow.
        settingRepository.upsertSetting(Setting(SettingId.IsOfflineOnly, "true", SettingType.Boolean))
        // Enable supervisor features, unlocked, with an empty PIN.
        settingRepository.upsertSetting(
            Setting(SettingId.SupervisorFeaturesEnabled, true.toSettingValue(), SettingType.Boolean)
        )
        settingRepository.upsertSetting(
            Setting(SettingId.SupervisorFeaturesLocked, false.toSettingValue(), SettingType.Boolean)
        )
        settingRepository.upsertSetting(
            Setting(SettingId.SupervisorPin, "".toSettingValue(), SettingType.String)
        )
    }

    /**
     * Posts the device info to a route that embeds the activation token. A 2xx body becomes a
     * DeviceActivationResult, and any other status is mapped by toNetworkError. Exceptions are
     * translated into DataError.Network values, so network failures never throw except on
     * cancellation.
     */
    override suspend fun activateDevice(activationToken: String, deviceInfo: DeviceInfo): Result<DeviceActivationResult, DataError.Network> {
        val result: Result<ActivateDeviceResponse, DataError.Network> = try {
            val response = httpClient.post {
                // The token is interpolated into the path as is, so any slash in it adds path
                // segments.
                url(constructRoute("/device/activate/$activationToken"))
                contentType(ContentType.Application.Json)
                setBody(ActivateDeviceRequest(deviceInfo = deviceInfo.toDto()))
            }
            // Any status from 200 to 299 counts as success. For example, 204 still attempts to
            // decode an ActivateDeviceResponse body, and a decode failure lands in the
            // SERIALIZATION branches.
            if (response.status.value in 200..299) {
                Result.Success(response.body<ActivateDeviceResponse>())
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
        // The fromDto conversions run after the try block, so an exception thrown there reaches
        // the caller unmapped.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(
                DeviceActivationResult(device = result.data.device.fromDto(), credentials = result.data.credentials.fromDto())
            )
        }
    }

    /**
     * Same request and error mapping as activateDevice, but against the session route. Only the
     * session token is returned; the rest of LoginResponse is dropped.
     */
    override suspend fun performLogin(username: String, password: String): Result<String, DataError.Network> {
        val result: Result<LoginResponse, DataError.Network> = try {
            val response = httpClient.post {
                url(constructRoute("/session"))
                contentType(ContentType.Application.Json)
                setBody(
                    LoginRequest(
                        username = username,
                        password = password
                    )
                )
            }
            if (response.status.value in 200..299) {
                Result.Success(response.body<LoginResponse>())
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
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.sessionToken)
        }
    }

    /**
     * Pure delegation; the adapter decides what counts as managed.
     */
    override fun isManagedDevice(): Boolean = mdmProviderAdapter.isManagedDevice()

    /**
     * Only a V1 config yields credentials. A V2 config, or a null from the adapter, falls into the
     * else branch and throws IllegalArgumentException.
     */
    override fun getManagedCredentials(): DeviceCredentials {
        val provisioningConfig = mdmProviderAdapter.getProvisioningConfig()
        return when (provisioningConfig) {
            is DeviceProvisioningConfigV1 -> {
                DeviceCredentials(
                    username = provisioningConfig.username,
                    password = provisioningConfig.password
                )
            }
            else -> throw IllegalArgumentException("Invalid device configuration")
        }
    }

    override suspend fun activateDdConnect(
        baseUrl: String,
        code: String,
    ): Result<Unit, DataError.Network> {
        // The enrollment result is unwrapped in place. An error returns immediately, so nothing is
        // persisted and any earlier backend kind stays unchanged.
        val tokens = when (val result = ddEnrollDataSource.enroll(baseUrl, code)) {
            is Result.Success -> result.data
            is Result.Error -> return Result.Error(result.error)
        }
        // The expiry timestamps are passed through in the form the enrollment data source returns
        // them.
        persistDdProvisioning(
            baseUrl = baseUrl,
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            accessTokenExpiry = tokens.accessTokenExpiresAt,
            refreshTokenExpiry = tokens.refreshTokenExpiresAt,
        )
        return Result.Success(Unit)
    }

    /**
     * MDM V2 configs carry no expiry times, so both are stored as null.
     */
    override suspend fun provisionDdManaged(config: DeviceProvisioningConfigV2) {
        persistDdProvisioning(
            baseUrl = config.baseUrl,
            accessToken = config.accessToken,
            refreshToken = config.refreshToken,
            accessTokenExpiry = null,
            refreshTokenExpiry = null,
        )
    }

    override fun getManagedProvisioningConfig(): DeviceProvisioningConfig? =
        mdmProviderAdapter.getProvisioningConfig()

    /**
     * Shared by the enrollment and MDM paths. It writes all four token values to ddTokenStorage,
     * then sets the base URL and marks the backend as DDConnect. Null expiries are passed straight
     * to storage rather than skipped.
     */
    private suspend fun persistDdProvisioning(
        baseUrl: String,
        accessToken: String,
        refreshToken: String,
        accessTokenExpiry: String?,
        refreshTokenExpiry: String?,
    ) {
        ddTokenStorage.setAccessToken(accessToken)
        ddTokenStorage.setRefreshToken(refreshToken)
        ddTokenStorage.setAccessTokenExpiry(accessTokenExpiry)
        ddTokenStorage.setRefreshTokenExpiry(refreshTokenExpiry)
        provisioningStore.setBaseUrl(baseUrl)
        provisioningStore.setBackendKind(BackendKind.DDConnect)
    }
}
