package com.quavalia.core.api.session

import kotlinx.serialization.Serializable

/**
 * JSON output for session information operations.
 *
 *
 * Defines the expected body of the server response.
 */
@Serializable
data class GetSessionInformationResponse(
    val accountName: String
)
