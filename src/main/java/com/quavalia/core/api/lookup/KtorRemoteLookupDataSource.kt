/*
 * Fetches lookup category definitions and the lookup entries of one category with HTTP GET
 * requests, then converts the response DTOs into domain types. Both public methods go through
 * safeGet. safeGet builds the request, decodes the body only on a 2xx status and turns every other
 * outcome into a DataError.Network. Callers pass errors through unchanged and map only successful
 * data. The injected HttpClient is the only state.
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
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

class KtorRemoteLookupDataSource(private val httpClient: HttpClient) : RemoteLookupDataSource {
    override suspend fun fetchLookupCategoryDefinitions(): Result<LookupCategoryDefinitions, DataError.Network> {
        val result = safeGet<GetLookupDefinitionsResponse>(
            route = "/state/device-config/lookup-definitions"
        )
        // A Result.Error is rebuilt rather than returned, because its success type differs from
        // the DTO type that safeGet produced.
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(result.data.fromDto())
        }
    }

    override suspend fun fetchLookupsForCategory(category: LookupCategory): Result<List<Lookup>, DataError.Network> {
        // The category goes into the path in its DTO form, so the route depends on what toDto
        // yields.
        val dtoCategory = category.toDto()
        val result = safeGet<GetLookupCategoryEntriesResponse>(
            route = "/state/device-config/lookup-entries/$dtoCategory"
        )
        return when (result) {
            is Result.Error -> Result.Error(result.error)
            is Result.Success -> Result.Success(
                result.data.entries.map { entry -> entry.fromDto(category) }
            )
        }
    }

    // Performs a GET on the route and maps the response or any failure to a network result.
    private suspend inline fun <reified T> safeGet(route: String): Result<T, DataError.Network> {
        return try {
            val builder = HttpRequestBuilder().apply {
                url(constructRoute(route))
                method = HttpMethod.Get
            }
            // The request is executed in full before the status check, so the body is decoded only
            // for success codes.
            val response = HttpStatement(builder, httpClient).execute()
            // A status of 201 succeeds and its body is decoded as T, while 301 or 404 goes to
            // toNetworkError.
            if (response.status.value in 200..299) {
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
}
