package com.quavalia.core.domain.session

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

/**
 * Remote data source for fetching account information from the backend.
 */
interface RemoteSessionDataSource {
    /**
     * Fetches remote session information from the backend API.
     */
    suspend fun fetchSessionInformation(): Result<SessionInformation, DataError.Network>
}
