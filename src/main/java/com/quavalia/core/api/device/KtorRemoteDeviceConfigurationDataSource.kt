/*
 * Reads device configuration and tunable state from the backend and posts telemetry to it, all
 * through the injected HttpClient. Each public method builds its route under DEVICE_CONFIG_ROUTE
 * with constructRoute and hands the request to safeCall. On success it maps the decoded DTO into a
 * domain type, so callers only branch on Result. safeCall is the one place here where HTTP status,
 * transport failures and decoding failures become DataError.Network values, and the class keeps no
 * state between calls.
 */
package com.quavalia.core.api.device

import com.quavalia.core.data.mappers.toDto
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * RC device endpoints under `/state/device-config` over Ktor. Each call returns a Result; failures
 * map to DataError.Network and never throw, except for cancellation.
 */
class KtorRemoteDeviceConfigurationDataSource(
    private val httpClient: HttpClient
) : RemoteDeviceConfigurationDataSource {

    /**
     * Only the device part of the response is mapped and returned. fromDto runs outside safeCall,
     * so an exception it throws reaches the caller instead of becoming a DataError.
     */
    override suspend fun getRemoteConfiguration(): Result<DeviceConfiguration, DataError.Network> =
        when (val result = safeCall<GetDeviceConfigurationResponse> {
            httpClient.get { url(constructRoute(DEVICE_CONFIG_ROUTE)) }
        }) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.device.fromDto())
        }

    override suspend fun sendTelemetry(deviceInfo: DeviceInfo): Result<Unit, DataError.Network> =
        // Only the status matters; the body is read as Unit.
        safeCall<Unit> {
            httpClient.post {
                url(constructRoute("$DEVICE_CONFIG_ROUTE/telemetry"))
                contentType(ContentType.Application.Json)
                setBody(SendDeviceTelemetryRequest(deviceInfo.toDto()))
            }
        }

    /**
     * Unlike the configuration call, the whole response is mapped to the domain state.
     */
    override suspend fun getDeviceTunableState(): Result<DeviceTunableState, DataError.Network> =
        when (val result = safeCall<GetDeviceTunableStateResponse> {
            httpClient.get { url(constructRoute("$DEVICE_CONFIG_ROUTE/tunable-state")) }
        }) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.fromDto())
        }

    // Runs the request; 2xx bodies are decoded into T, other statuses and transport or decoding
    // failures become network errors. Cancellation is rethrown.
    private suspend inline fun <reified T> safeCall(execute: () -> HttpResponse): Result<T, DataError.Network> {
        return try {
            // execute is a plain lambda, but because safeCall is inline, the suspending Ktor call
            // inside it runs as part of this suspend function.
            val response = execute()
            // The range is inclusive: 200 and 299 count as success, while 300 or 404 go to
            // toNetworkError.
            if (response.status.value in 200..299) {
                // reified T lets body() decode into the type named at each call site.
                Result.Success(response.body<T>())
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

    private companion object {
        const val DEVICE_CONFIG_ROUTE = "/state/device-config"
    }
}
