/*
 * Stores authentication templates locally through a Room DAO. Domain objects are converted to and
 * from entities with toEntity and fromEntity, and template types are converted with
 * fromAuthenticationTemplateType before they reach any query. Reads return suspend one-shot lists,
 * Flows that convert each emitted list, or counts that pass the "authentication_templates" table
 * name to observedCount. The sync-marking methods return a DISK_FULL DataError when SQLite reports
 * a full disk instead of throwing.
 */
package com.quavalia.core.database.employee_auth

import android.database.sqlite.SQLiteFullException

import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.asSequence
import com.quavalia.core.database.observedCount
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.LocalAuthenticationTemplateDataSource
import com.quavalia.core.domain.employee_auth.fromAuthenticationTemplateType
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomLocalAuthenticationTemplateDataSource(
    private val database: RemoteClockingDatabase,
    private val authenticationTemplateDao: AuthenticationTemplateDao,
) : LocalAuthenticationTemplateDataSource {
    override suspend fun getTemplateById(id: Long) =
        authenticationTemplateDao.getById(id)?.fromEntity()

    /**
     * If the template's server id already belongs to a local row, that row's local id is returned
     * and nothing is written. Otherwise the entity is upserted and the DAO's returned id is passed
     * back. A template with a null serverId always goes to upsert.
     */
    override suspend fun upsertTemplate(template: AuthenticationTemplate): Long {
        template.serverId?.let {
            val existing = authenticationTemplateDao.getByServerId(it)
            if (existing != null) return existing.id
        }
        return authenticationTemplateDao.upsert(template.toEntity())
    }

    override suspend fun hardDeleteAll() {
        authenticationTemplateDao.hardDeleteAll()
    }

    override suspend fun hardDeleteTemplateById(id: Long) {
        authenticationTemplateDao.hardDeleteTemplateById(id)
    }

    override suspend fun hardDeleteTemplateByServerId(id: String) {
        authenticationTemplateDao.hardDeleteTemplateByServerId(id)
    }

    override suspend fun softDeleteTemplateById(id: Long) {
        authenticationTemplateDao.softDeleteTemplateById(id)
    }

    override suspend fun listByTypeIncludingDeleted(
        templateType: AuthenticationTemplateType,
    ) = authenticationTemplateDao
        .listByTypeIncludingDeleted(templateType.fromAuthenticationTemplateType())
        .map { it.fromEntity() }

    override suspend fun getAllEmployeeTemplatesIncludingDeleted(
        employeeId: String,
    ) = authenticationTemplateDao.getAllEmployeeTemplatesIncludingDeleted(employeeId).map { it.fromEntity() }

    override suspend fun findMultipleByEmployeeAndType(
        employeeIds: List<String>,
        templateTypes: List<AuthenticationTemplateType>,
    ) = authenticationTemplateDao.findMultipleByEmployeeAndType(
        employeeIds,
        templateTypes.map { it.fromAuthenticationTemplateType() },
    ).map { it.fromEntity() }

    /**
     * The Flow from the DAO is converted one list at a time, so every emission carries domain
     * templates rather than entities.
     */
    override fun getEmployeeTemplatesByType(
        employeeId: String,
        templateType: AuthenticationTemplateType,
    ) = authenticationTemplateDao.getEmployeeTemplatesByType(
        employeeId,
        templateType.fromAuthenticationTemplateType(),
    ).map { list -> list.map { it.fromEntity() } }

    /**
     * The face count and the unsynchronized count both pass the same table name to observedCount
     * together with their DAO query.
     */
    override fun getFaceTemplateCount() = database.observedCount(
        authenticationTemplateDao.getFaceTemplateCount(),
        "authentication_templates",
    )

    override fun getUnsynchronizedTemplateCount() =
        database.observedCount(authenticationTemplateDao.getUnsynchronizedCount(), "authentication_templates")

    /**
     * The DAO cursor becomes a lazy sequence, so rows are converted only as the caller iterates.
     * Column indexes are looked up by name for each row, and a missing column throws. A row with a
     * null employeeId or null templateData becomes null, and mapNotNull drops it instead of
     * failing.
     */
    override suspend fun getRawFaceTemplates(): Sequence<Pair<String, ByteArray>> =
        authenticationTemplateDao
            .getRawFaceTemplates()
            .asSequence()
            .mapNotNull { cursor ->
                val employeeIdIndex = cursor.getColumnIndexOrThrow("employeeId")
                val templateDataIndex = cursor.getColumnIndexOrThrow("templateData")

                val employeeId = if (cursor.isNull(employeeIdIndex)) null else cursor.getString(employeeIdIndex)
                val templateData = if (cursor.isNull(templateDataIndex)) null else cursor.getBlob(templateDataIndex)

                if (employeeId != null && templateData != null) {
                    employeeId to templateData
                } else {
                    null
                }
            }

    override fun getAllFaceImageData(): Flow<List<Pair<String, ByteArray>>> =
        authenticationTemplateDao.getAllFaceImageData().map { entities ->
            entities.map { entity -> entity.employeeId to entity.rawImageData }
        }

    override suspend fun markSynced(
        id: Long,
        serverId: String,
    ): Result<Unit, DataError.Local> {
        // Only SQLiteFullException is turned into DISK_FULL. Any other exception propagates to the
        // caller.
        try {
            authenticationTemplateDao.markSynced(id, serverId)
        } catch (e: SQLiteFullException) {
            return Result.Error(DataError.Local.DISK_FULL)
        }
        return Result.Success(Unit)
    }

    override suspend fun markSyncedBatch(
        ids: List<Long>,
        serverIds: List<String?>,
    ): Result<Unit, DataError.Local> {
        // The two lists are paired by position, so a length mismatch is rejected before any write.
        // For example, ids [1,2,3] with serverIds ["a",null,"c"] marks ids 1 and 3 and leaves id 2
        // untouched.
        if (ids.size != serverIds.size) return Result.Error(DataError.Local.INVALID_SYNC_BATCH_SIZE)
        // Each pair is a separate markSynced call. If the disk fills partway through, rows marked
        // before the failure stay marked while DISK_FULL is returned.
        try {
            ids.zip(serverIds).forEach { (id, serverId) ->
                if (serverId != null) authenticationTemplateDao.markSynced(id, serverId)
            }
        } catch (e: SQLiteFullException) {
            return Result.Error(DataError.Local.DISK_FULL)
        }
        return Result.Success(Unit)
    }
}
