/*
 * Fetches device configuration and tunable state from a remote HTTP API and posts device
 * telemetry, returning each outcome as a Result. All three calls follow the same path: build the
 * route with constructRoute, send the request with the injected Ktor client, decode the body only
 * on a 2xx status, and map any other status through toNetworkError. A shared catch chain turns
 * address and DNS failures into NO_INTERNET, decoding failures into SERIALIZATION, content-type
 * failures into SERVER_ERROR and other exceptions into UNKNOWN, while cancellation is rethrown.
 * The only state held is the client, so the calls need no particular order.
 */
package com.quavalia.core.api.device

import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceInfo
import com.quavalia.core.domain.device.DeviceTunableState
import com.quavalia.core.domain.device.RemoteDeviceConfigurationDataSource
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Implements RemoteDeviceConfigurationDataSource on Ktor, keeping wire types such as
 * DdDeviceConfigResponse out of the domain layer.
 */
class KtorDdDeviceConfigurationDataSource(
    private val httpClient: HttpClient
) : RemoteDeviceConfigurationDataSource {

    /**
     * Works in two stages: first it gets a Result of the wire type, then it converts only a
     * success with toDeviceConfiguration.
     */
    override suspend fun getRemoteConfiguration(): Result<DeviceConfiguration, DataError.Network> {
        // The explicit wire type lets the try expression and every catch branch share one Result
        // type before the mapping step.
        val result: Result<DdDeviceConfigResponse, DataError.Network> = try {
            val response = httpClient.get {
                url(constructRoute("/v1/device/config"))
            }
            // Only 2xx responses are decoded; other statuses map to a network error
            if (response.status.value in 200..299) {
                // Decoding can throw the serialization or transformation exceptions caught below,
                // so a 2xx response with a bad body still ends as a SERIALIZATION error.
                Result.Success(response.body<DdDeviceConfigResponse>())
            } else {
                Result.Error(response.toNetworkError())
            }
        } catch (e: UnresolvedAddressException) {
            // Each handler logs the stack trace and then returns a typed error; none of them
            // rethrows.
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
            // This must come before the generic Exception handler, or coroutine cancellation would
            // be swallowed as UNKNOWN.
            throw e
        } catch (e: Exception) {
            // Catch-all for anything the handlers above don't match.
            e.printStackTrace()
            Result.Error(DataError.Network.UNKNOWN)
        }
        // A new Error carrying the same error value is built because the Result's success type
        // changes from the wire type to the domain type.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.toDeviceConfiguration())
        }
    }

    override suspend fun sendTelemetry(
        deviceInfo: DeviceInfo
    ): Result<Unit, DataError.Network> {
        // Arguments are positional, so their order must match DdTelemetryRequest's constructor.
        // clientVersion is cut to MAX_CLIENT_VERSION_LENGTH characters: a 40-character version
        // sends only its first 32, and shorter values pass unchanged.
        val request = DdTelemetryRequest(
            deviceInfo.make,
            deviceInfo.model,
            deviceInfo.platform,
            deviceInfo.platformVersion,
            deviceInfo.clientVersion.take(
                MAX_CLIENT_VERSION_LENGTH
            )
        )
        return try {
            val response = httpClient.post {
                url(constructRoute("/v1/device/telemetry"))
                // The JSON content type is set before setBody, so the client converts the request
                // object using the conversion for that type.
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Only 2xx responses are decoded; other statuses map to a network error
            if (response.status.value in 200..299) {
                // Success carries no data; reading the body as Unit only completes the response.
                Result.Success(response.body<Unit>())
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
    }

    /**
     * Same fetch-then-map flow as getRemoteConfiguration. The only field kept from the sync-config
     * response is clockBloomFilterSizeHint.
     */
    override suspend fun getDeviceTunableState(): Result<DeviceTunableState, DataError.Network> {
        val result: Result<DdSyncConfigResponse, DataError.Network> = try {
            val response = httpClient.get {
                url(constructRoute("/v1/device/sync-config"))
            }
            // Only 2xx responses are decoded; other statuses map to a network error
            if (response.status.value in 200..299) {
                Result.Success(response.body<DdSyncConfigResponse>())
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
        // Only a success reaches the DeviceTunableState constructor; errors are passed on with
        // their original value.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(
                DeviceTunableState(result.data.clockBloomFilterSizeHint)
            )
        }
    }

    private companion object {
        /**
         * Upper bound, in characters, on the clientVersion string that sendTelemetry sends.
         */
        const val MAX_CLIENT_VERSION_LENGTH = 32
    }
}
