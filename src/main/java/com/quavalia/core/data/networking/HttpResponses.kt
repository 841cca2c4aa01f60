/*
 * Turns route paths into absolute URLs and maps failed responses to domain network errors.
 * Trailing slashes are trimmed from the base, so a base ending in "/" and a route starting with
 * "/" join with a single slash.
 */
package com.quavalia.core.data.networking

import com.quavalia.core.domain.util.DataError

import io.ktor.client.statement.HttpResponse

/**
 * The full URL of [route] (a path starting with "/") on the current API base URL.
 */
fun constructRoute(route: String): String =
    ApiBaseUrl.resolver().trimEnd('/') + route

/**
 * Maps a non-success response to a [DataError.Network] by its status code; the body is not read.
 */
fun HttpResponse.toNetworkError(): DataError.Network =
    when (status.value) {
        // Codes not listed here, such as 404, map to UNKNOWN.
        400 -> DataError.Network.BAD_REQUEST
        401 -> DataError.Network.UNAUTHORIZED
        402 -> DataError.Network.ACCOUNT_SUSPENDED
        403 -> DataError.Network.PERMISSION_DENIED
        408 -> DataError.Network.REQUEST_TIMEOUT
        429 -> DataError.Network.THROTTLED
        in 500..599 -> DataError.Network.SERVER_ERROR
        else -> DataError.Network.UNKNOWN
    }
