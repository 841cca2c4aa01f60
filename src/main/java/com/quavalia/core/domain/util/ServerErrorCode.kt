/*
 * Lists server error codes; each carries a String value identical to its constant name.
 */
package com.quavalia.core.domain.util

enum class ServerErrorCode(val value: String) {
    BAD_REQUEST("BAD_REQUEST"),
    PERMISSION_DENIED("PERMISSION_DENIED"),
    BAD_AUTH("BAD_AUTH"),
    ACCOUNT_SUSPENDED("ACCOUNT_SUSPENDED"),
    SERVER_ERROR("SERVER_ERROR")
}
