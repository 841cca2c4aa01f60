/*
 * Translates a serialized server error code into the domain error code of the same name, one
 * branch per constant.
 */
package com.quavalia.core.data.mappers

import com.quavalia.core.data.models.ServerErrorCodeSerializable
import com.quavalia.core.domain.util.ServerErrorCode

// --- ServerErrorCode ---

/**
 * Maps a [ServerErrorCodeSerializable] to [ServerErrorCode].
 */
fun ServerErrorCodeSerializable.fromSerializable(): ServerErrorCode = when (this) {
    // This `when` has no else branch, so a constant added to the serialized enum without a
    // matching branch here stops compilation.
    ServerErrorCodeSerializable.BAD_REQUEST -> ServerErrorCode.BAD_REQUEST
    ServerErrorCodeSerializable.PERMISSION_DENIED -> ServerErrorCode.PERMISSION_DENIED
    ServerErrorCodeSerializable.BAD_AUTH -> ServerErrorCode.BAD_AUTH
    ServerErrorCodeSerializable.ACCOUNT_SUSPENDED -> ServerErrorCode.ACCOUNT_SUSPENDED
    ServerErrorCodeSerializable.SERVER_ERROR -> ServerErrorCode.SERVER_ERROR
}
