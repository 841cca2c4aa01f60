package com.quavalia.core.api.session

import com.quavalia.core.domain.session.SessionInformation

/**
 * Convert a JSON data transfer object to
 * an internal domain-model object for session information.
 */
fun GetSessionInformationResponse.fromDto(): SessionInformation {
    // Only the account name is carried over; this mapper adds no checks of its own.
    return SessionInformation(
        accountName = this.accountName
    )
}
