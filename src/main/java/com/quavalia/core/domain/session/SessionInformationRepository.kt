package com.quavalia.core.domain.session

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

/**
 * Repository for device/account-level session information.
 */
interface SessionInformationRepository {
    /**
     * Syncs remote session information (account name).
     */
    suspend fun syncSessionInformation(): Result<Unit, DataError>
}
