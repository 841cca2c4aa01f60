package com.quavalia.core.database.employee_auth

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

/**
 * Non-suspend functions returning Flow re-run whenever the table changes. The plain non-suspend
 * functions block the calling thread.
 */
@Dao
interface AuthenticationTemplateDao {
    // Query — exclude soft-deleted records
    @Query(
        value = """
            SELECT * FROM authentication_templates 
            WHERE employeeId = :employeeId 
            AND templateType = :templateType 
            AND isDeleted = 0
    """
    )
    /**
     * Soft-deleted rows never appear here, so a soft delete makes the Flow emit a list without
     * that row.
     */
    fun getEmployeeTemplatesByType(
        employeeId: String,
        templateType: Int,
    ): Flow<List<AuthenticationTemplateEntity>>

    /**
     * There is no isDeleted filter, so soft-deleted rows are returned too. Null means no row
     * matched.
     */
    @Query(value = "SELECT * FROM authentication_templates WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): AuthenticationTemplateEntity?

    @Query(value = "SELECT * FROM authentication_templates WHERE serverId = :serverId LIMIT 1")
    suspend fun getByServerId(serverId: String): AuthenticationTemplateEntity?

    @Query(value = "SELECT * FROM authentication_templates WHERE employeeId IN (:employeeIds) AND templateType IN (:templateTypes) AND isDeleted = 0 ORDER BY employeeId")
    suspend fun findMultipleByEmployeeAndType(
        employeeIds: List<String>,
        templateTypes: List<Int>,
    ): List<AuthenticationTemplateEntity>

    /**
     * All templates for an employee including soft-deleted ones.
     */
    @Query(value = "SELECT * FROM authentication_templates WHERE employeeId = :employeeId")
    suspend fun getAllEmployeeTemplatesIncludingDeleted(employeeId: String): List<AuthenticationTemplateEntity>

    /**
     * All templates by type, including soft-deleted entries.
     */
    @Query(value = "SELECT * FROM authentication_templates WHERE templateType = :templateType")
    suspend fun listByTypeIncludingDeleted(templateType: Int): List<AuthenticationTemplateEntity>

    // Upsert
    @Upsert
    suspend fun upsert(template: AuthenticationTemplateEntity): Long

    // Hard delete a single row by serverId
    @Query(value = "DELETE FROM authentication_templates WHERE serverId = :serverId")
    fun hardDeleteTemplateByServerId(serverId: String)

    // Soft delete by local id
    @Query("UPDATE authentication_templates SET isDeleted = 1 WHERE id = :id")
    fun softDeleteTemplateById(id: Long)

    // Hard delete by local id
    @Query("DELETE FROM authentication_templates WHERE id = :id")
    fun hardDeleteTemplateById(id: Long)

    // Hard delete ALL templates
    @Query("DELETE FROM authentication_templates")
    fun hardDeleteAll()

    /**
     * The same two conditions appear in the two queries below. Keep them identical so the count
     * matches the rows they return.
     */
    @Query("SELECT COUNT(*) FROM authentication_templates WHERE templateType = 1 AND isDeleted = 0")
    fun getFaceTemplateCount(): Flow<Int>

    /**
     * This returns a live Cursor, not mapped entities and not observed. The caller must close it.
     */
    @Query("SELECT employeeId, templateData FROM authentication_templates WHERE templateType = 1 AND isDeleted = 0")
    fun getRawFaceTemplates(): Cursor

    /**
     * Only two columns are read, skipping templateData. They map onto EmployeeFaceImageData
     * by column name.
     */
    @Query("SELECT employeeId, rawImageData FROM authentication_templates WHERE templateType = 1 AND isDeleted = 0")
    fun getAllFaceImageData(): Flow<List<EmployeeFaceImageData>>

    // Local-only queries
    /** Marks a local-only record as synced by assigning its server ID. */
    @androidx.room.Query("UPDATE authentication_templates SET serverId = :serverId WHERE id = :id")
    suspend fun markSynced(id: Long, serverId: String)

    /**
     * Reassigns a local-only record to a real server-issued employeeId.
     * Only touches rows without a serverId so server-backed records are never modified.
     */
    @androidx.room.Query("UPDATE authentication_templates SET employeeId = :newId WHERE employeeId = :oldId AND serverId IS NULL")
    suspend fun reassignUnsyncedEmployeeId(oldId: String, newId: String)

    /** Returns the count of records that have not yet been synced to the server. */
    @androidx.room.Query("SELECT COUNT(*) FROM authentication_templates WHERE serverId IS NULL AND isDeleted = 0")
    fun getUnsynchronizedCount(): Flow<Int>
}
