/*
 * Fetches the device lookup catalog over HTTP and returns it either as category definitions or as
 * the entries of one category. Both fetch methods send the same GET to the same route, map
 * transport and parsing exceptions to fixed network error values, and differ only in how a
 * successful response is converted. Nothing is cached, so each call makes its own request.
 * Coroutine cancellation is the one exception that leaves these methods.
 */
package com.quavalia.core.api.lookup

import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.LookupCategoryDefinitions
import com.quavalia.core.domain.lookup.RemoteLookupDataSource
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
 * Ktor-backed implementation of [RemoteLookupDataSource]. Calls `GET /v1/device/lookup`,
 * deserializes the typed [DdLookupResponse], and maps it onto the domain catalog shape.
 * Network and parsing failures are turned into [DataError.Network] values; only
 * cancellation is rethrown.
 */
internal class KtorDdLookupDataSource(
    private val httpClient: HttpClient,
) : RemoteLookupDataSource {

    /**
     * Returns the converted catalog on success; any error value from the request step is passed on
     * unchanged.
     */
    override suspend fun fetchLookupCategoryDefinitions(): Result<LookupCategoryDefinitions, DataError.Network> {
        // The try is used as an expression, so every catch branch must produce a Result of the
        // same type as the success branch, except the cancellation branch, which rethrows.
        val response: Result<DdLookupResponse, DataError.Network> = try {
            val httpResponse = httpClient.get {
                url(constructRoute(LOOKUP_ROUTE))
            }
            // Any status from 200 to 299 counts as success; for anything else, such as 404 or 500,
            // toNetworkError chooses the error value and the body is never deserialized.
            if (httpResponse.status.value in 200..299) {
                Result.Success(httpResponse.body<DdLookupResponse>())
            } else {
                Result.Error(httpResponse.toNetworkError())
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
        // The error is wrapped again because the result now carries the converted data type
        // instead of DdLookupResponse.
        return when (response) {
            is Result.Error -> Result.Error(response.error)
            is Result.Success -> Result.Success(response.data.toDefinitions())
        }
    }

    /**
     * Sends exactly the same request as fetchLookupCategoryDefinitions, so fetching several
     * categories downloads the full catalog once per category.
     */
    override suspend fun fetchLookupsForCategory(category: LookupCategory): Result<List<Lookup>, DataError.Network> {
        val response: Result<DdLookupResponse, DataError.Network> = try {
            val httpResponse = httpClient.get {
                url(constructRoute(LOOKUP_ROUTE))
            }
            if (httpResponse.status.value in 200..299) {
                Result.Success(httpResponse.body<DdLookupResponse>())
            } else {
                Result.Error(httpResponse.toNetworkError())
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
        // The whole lookup catalog is fetched and then narrowed to the requested category.
        return when (response) {
            is Result.Error -> Result.Error(response.error)
            is Result.Success -> Result.Success(response.data.entriesForCategory(category))
        }
    }

    companion object {
        /**
         * The path is relative; constructRoute turns it into the full request URL.
         */
        private const val LOOKUP_ROUTE = "/v1/device/lookup"
    }
}
