package com.quavalia.core.domain.employee_auth

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import java.time.ZonedDateTime

/**
 * Every failure is reported as DataError.Network.
 */
interface RemoteAuthenticationTemplateDataSource {
    /**
     * Sends local changes ([unsynchronized] and [deletedIds]) to the server
     * and returns the sync result.
     */
    suspend fun syncEmployeeTemplates(
        employeeId: String,
        since: ZonedDateTime?,
        unsynchronized: List<AuthenticationTemplate>,
        deletedIds: List<String>
    ): Result<SyncTemplatesResult, DataError.Network>

    /**
     * On success the String result has the same type as serverId.
     */
    suspend fun createSingleTemplate(
        template: AuthenticationTemplate
    ): Result<String, DataError.Network>
}
