/*
 * Pairs a ServerErrorCode with a message String in one value.
 */
package com.quavalia.core.domain.util

data class ServerError(
    val errorCode: ServerErrorCode,
    val message: String
)
