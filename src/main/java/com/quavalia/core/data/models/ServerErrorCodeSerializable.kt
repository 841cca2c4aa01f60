/*
 * Serializable set of five error codes; encoding uses the constant names, which each value string
 * repeats exactly.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class ServerErrorCodeSerializable(val value: String) {
    BAD_REQUEST("BAD_REQUEST"),
    PERMISSION_DENIED("PERMISSION_DENIED"),
    BAD_AUTH("BAD_AUTH"),
    ACCOUNT_SUSPENDED("ACCOUNT_SUSPENDED"),
    SERVER_ERROR("SERVER_ERROR")
}
