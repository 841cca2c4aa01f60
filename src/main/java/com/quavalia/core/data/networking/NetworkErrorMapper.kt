package com.quavalia.core.data.networking

import com.quavalia.core.data.models.ServerErrorCodeSerializable
import com.quavalia.core.data.models.ServerErrorSerializable
import com.quavalia.core.domain.util.DataError

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

import java.util.concurrent.CancellationException

/**
 * Maps a non-2xx response to a [DataError.Network]. A suspended account is told by the
 * server's error body ([ServerErrorSerializable]) rather than by the status; every other error
 * comes from the status. A body that is not a server error is ignored.
 */
suspend fun HttpResponse.toNetworkError(): DataError.Network {
    val errorCode = try {
        body<ServerErrorSerializable>().errorCode
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    } catch (e: InvalidContentTypeException) {
        null
    }
    if (errorCode == ServerErrorCodeSerializable.ACCOUNT_SUSPENDED) return DataError.Network.ACCOUNT_SUSPENDED
    return when (status.value) {
        400 -> DataError.Network.BAD_REQUEST
        401 -> DataError.Network.UNAUTHORIZED
        403 -> DataError.Network.PERMISSION_DENIED
        408 -> DataError.Network.REQUEST_TIMEOUT
        429 -> DataError.Network.THROTTLED
        in 500..599 -> DataError.Network.SERVER_ERROR
        else -> DataError.Network.UNKNOWN
    }
}
