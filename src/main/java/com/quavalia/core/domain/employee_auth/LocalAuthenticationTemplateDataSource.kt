/*
 * Local storage contract for templates. Deletes come in two kinds: soft deletes keep the row,
 * while hard deletes remove it by local Long id, by server String id, or all at once. The
 * IncludingDeleted reads return soft-deleted rows as well, so sync code can see local deletions.
 * Once the server assigns ids, markSynced and markSyncedBatch record them.
 */
package com.quavalia.core.domain.employee_auth

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import kotlin.sequences.Sequence
import kotlinx.coroutines.flow.Flow

interface LocalAuthenticationTemplateDataSource {
    /**
     * A null result means no template has that local id.
     */
    suspend fun getTemplateById(id: Long): AuthenticationTemplate?
    suspend fun upsertTemplate(template: AuthenticationTemplate): Long
    suspend fun softDeleteTemplateById(id: Long)
    suspend fun hardDeleteTemplateById(id: Long)
    /**
     * Unlike the hard delete by local id, this one matches on the server-assigned String id.
     */
    suspend fun hardDeleteTemplateByServerId(id: String)
    suspend fun hardDeleteAll()
    suspend fun getRawFaceTemplates(): Sequence<Pair<String, ByteArray>>
    fun getEmployeeTemplatesByType(
        employeeId: String,
        templateType: AuthenticationTemplateType
    ): Flow<List<AuthenticationTemplate>>
    fun getFaceTemplateCount(): Flow<Loadable<Int>>
    fun getUnsynchronizedTemplateCount(): Flow<Loadable<Int>>
    fun getAllFaceImageData(): Flow<List<Pair<String, ByteArray>>>
    suspend fun getAllEmployeeTemplatesIncludingDeleted(employeeId: String): List<AuthenticationTemplate>
    suspend fun findMultipleByEmployeeAndType(
        employeeIds: List<String>,
        templateTypes: List<AuthenticationTemplateType>
    ): List<AuthenticationTemplate>

    /**
     * List all templates of a specific type (e.g., Face), including soft-deleted ones.
     */
    suspend fun listByTypeIncludingDeleted(templateType: AuthenticationTemplateType): List<AuthenticationTemplate>

    /**
     * Mark a local template as synced by providing the server-assigned id.
     */
    suspend fun markSynced(id: Long, serverId: String): Result<Unit, DataError.Local>

    /**
     * Batch version: marks many templates as synced.
     */
    suspend fun markSyncedBatch(ids: List<Long>, serverIds: List<String?>): Result<Unit, DataError.Local>
}
