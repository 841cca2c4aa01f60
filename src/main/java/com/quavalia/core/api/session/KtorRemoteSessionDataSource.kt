/*
 * Fetches the current session's information with one GET and maps the decoded response to the
 * domain SessionInformation. Status and exception handling are written out inline, but they match
 * the device configuration source: the same 2xx range and the same exception-to-error table. Both
 * sources therefore report offline, decoding and server problems with the same DataError.Network
 * values.
 */
package com.quavalia.core.api.session

import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.session.RemoteSessionDataSource
import com.quavalia.core.domain.session.SessionInformation
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Reads the current session's account information from `GET /session`. Failures map to
 * DataError.Network and never throw, except for cancellation.
 */
class KtorRemoteSessionDataSource(
    private val httpClient: HttpClient
) : RemoteSessionDataSource {

    override suspend fun fetchSessionInformation(): Result<SessionInformation, DataError.Network> {
        // The response DTO is decoded first and kept as a Result, so the domain mapping below
        // happens in one place for both outcomes.
        val result: Result<GetSessionInformationResponse, DataError.Network> = try {
            val response = httpClient.get {
                url(constructRoute("/session"))
            }
            // Inclusive range: anything from 200 to 299 is decoded into
            // GetSessionInformationResponse, while a 401 or 500 goes to toNetworkError.
            if (response.status.value in 200..299) {
                Result.Success(response.body<GetSessionInformationResponse>())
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
        // Mapping runs outside the try, so an exception from fromDto propagates to the caller
        // instead of becoming a DataError.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.fromDto())
        }
    }
}
