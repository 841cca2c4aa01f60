/*
 * Fetches employees from the server with Ktor and turns the answer into domain Employee objects
 * wrapped in a Result. The whole request, status check and body parsing sit inside one try
 * expression. Any failure there becomes a DataError.Network value. Only a successful
 * GetEmployeesResponse goes on to the mapping step.
 */
package com.quavalia.core.api.employee

import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.RemoteEmployeeDataSource
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException

import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

class KtorRemoteEmployeeDataSource(
    private val httpClient: HttpClient
) : RemoteEmployeeDataSource {

    /**
     * Sends initialSync as given and includeDeactivated as true on every call, so initialSync =
     * false gives the query initialSync=false&includeDeactivated=true.
     */
    override suspend fun getAllowed(initialSync: Boolean): Result<List<Employee>, DataError.Network> {
        val queryParams = mapOf(
            "initialSync" to initialSync,
            "includeDeactivated" to true
        )
        // Network and parsing failures are mapped to DataError.Network values; cancellation is rethrown
        val response: Result<GetEmployeesResponse, DataError.Network> = try {
            val httpResponse = httpClient.get {
                url(constructRoute("/employee/latest"))
                queryParams.forEach { (key, value) ->
                    parameter(key, value)
                }
            }
            // Only a 2xx status reads the body, so a 404 never reaches deserialization and is
            // handed to toNetworkError instead.
            if (httpResponse.status.value in 200..299) {
                Result.Success(httpResponse.body<GetEmployeesResponse>())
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
        // The error is rewrapped because Result's success type changes from GetEmployeesResponse
        // to List<Employee>.
        return when (response) {
            is Result.Error -> Result.Error(response.error)
            is Result.Success -> {
                val employeeRemoteList = response.data.employees
                // Each remote entry is converted one by one, so an empty employees list yields
                // Success(emptyList()).
                val employeeList = employeeRemoteList.map { remote -> remote.toEmployee() }
                Result.Success(employeeList)
            }
        }
    }
}
