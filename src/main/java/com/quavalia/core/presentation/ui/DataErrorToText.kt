/*
 * Converts a domain DataError into a UiText that carries a string resource id rather than a
 * resolved string, so this plain, non-composable function needs no Context.
 */
package com.quavalia.core.presentation.ui

import com.quavalia.core.domain.util.DataError

fun DataError.asUiText(): UiText {
    // Local and Network constants share one when expression with no else, so adding a constant to
    // either group breaks compilation until it is mapped here.
    return when (this) {
        DataError.Local.DISK_FULL -> UiText.StringResource(R.string.error_disk_full)
        DataError.Local.INVALID_SYNC_BATCH_SIZE ->
            UiText.StringResource(R.string.error_invalid_sync_batch_size)

        DataError.Network.REQUEST_TIMEOUT ->
            UiText.StringResource(R.string.error_request_timeout)
        DataError.Network.UNAUTHORIZED ->
            UiText.StringResource(R.string.error_unauthorized)
        DataError.Network.PERMISSION_DENIED ->
            UiText.StringResource(R.string.error_permission_denied)
        DataError.Network.ACCOUNT_SUSPENDED ->
            UiText.StringResource(R.string.error_account_suspended)
        DataError.Network.BAD_REQUEST ->
            UiText.StringResource(R.string.error_bad_request)
        DataError.Network.THROTTLED ->
            UiText.StringResource(R.string.error_throttled)
        DataError.Network.NO_INTERNET ->
            UiText.StringResource(R.string.error_no_internet)
        DataError.Network.SERVER_ERROR ->
            UiText.StringResource(R.string.error_server_error)
        // UNKNOWN maps to a generic message, but it is a Network constant, so Local errors have no
        // such fallback.
        DataError.Network.UNKNOWN ->
            UiText.StringResource(R.string.error_unknown)
        DataError.Network.SERIALIZATION ->
            UiText.StringResource(R.string.error_serialization)
    }
}
