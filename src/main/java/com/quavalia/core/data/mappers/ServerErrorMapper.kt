package com.quavalia.core.data.mappers

import com.quavalia.core.data.models.ServerErrorSerializable
import com.quavalia.core.domain.util.ServerError

// --- ServerError ---

/**
 * Maps a [ServerErrorSerializable] to [ServerError].
 */
fun ServerErrorSerializable.fromSerializable(): ServerError = ServerError(
    errorCode = errorCode.fromSerializable(),
    message = message,
)
