/*
 * Splits DataError into Network and Local enums under a sealed interface, so a when over DataError
 * can cover every case.
 */
package com.quavalia.core.domain.util

sealed interface DataError : Error {
    enum class Network : DataError {
        REQUEST_TIMEOUT,
        UNAUTHORIZED,
        PERMISSION_DENIED,
        ACCOUNT_SUSPENDED,
        BAD_REQUEST,
        THROTTLED,
        SERVER_ERROR,
        NO_INTERNET,
        SERIALIZATION,
        UNKNOWN
    }

    enum class Local : DataError {
        DISK_FULL,
        INVALID_SYNC_BATCH_SIZE,
    }
}
