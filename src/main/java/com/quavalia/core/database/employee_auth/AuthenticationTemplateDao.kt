package com.quavalia.core.database.employee_auth

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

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
            WHERE employee_id = :employeeId 
            AND template_type = :templateType 
            AND is_deleted = 0 
            ORDER BY last_modified DESC
    """
    )
    /**
     * Newest edits come first. Soft-deleted rows never appear here, so a soft delete makes the
     * Flow emit a list without that row.
     */
    fun getEmployeeTemplatesByType(
        employeeId: String,
        templateType: Int,
    ): Flow<List<AuthenticationTemplateEntity>>

    /**
     * There is no is_deleted filter, so soft-deleted rows are returned too. Null means no row
     * matched.
     */
    @Query(value = "SELECT * FROM authentication_templates WHERE id = :id")
    suspend fun getById(id: Long): AuthenticationTemplateEntity?

    @Query(value = "SELECT * FROM authentication_templates WHERE server_id = :serverId")
    suspend fun getByServerId(serverId: String): AuthenticationTemplateEntity?

    @Query(value = "SELECT * FROM authentication_templates WHERE employee_id IN (:employeeIds) AND template_type IN (:templateTypes)")
    suspend fun findMultipleByEmployeeAndType(
        employeeIds: List<String>,
        templateTypes: List<Int>,
    ): List<AuthenticationTemplateEntity>

    /**
     * All templates for an employee including soft-deleted ones.
     */
    @Query(value = "SELECT * FROM authentication_templates WHERE employee_id = :employeeId")
    suspend fun getAllEmployeeTemplatesIncludingDeleted(employeeId: String): List<AuthenticationTemplateEntity>

    /**
     * All templates by type, including soft-deleted entries.
     */
    @Query(value = "SELECT * FROM authentication_templates WHERE template_type = :templateType")
    suspend fun listByTypeIncludingDeleted(templateType: Int): List<AuthenticationTemplateEntity>

    // Upsert
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    suspend fun upsert(template: AuthenticationTemplateEntity): Long

    // Hard delete a single row by serverId
    @Query(value = "DELETE FROM authentication_templates WHERE server_id = :serverId")
    fun hardDeleteTemplateByServerId(serverId: String)

    // Soft delete by local id
    @Query("UPDATE authentication_templates SET is_deleted = 1 WHERE id = :id")
    fun softDeleteTemplateById(id: Long)

    // Hard delete by local id
    @Query("DELETE FROM authentication_templates WHERE id = :id")
    fun hardDeleteTemplateById(id: Long)

    // Hard delete ALL templates
    @Query("DELETE FROM authentication_templates")
    fun hardDeleteAll()

    /**
     * The same three conditions appear in the two queries below. Keep all three identical so the
     * count matches the rows they return.
     */
    @Query("SELECT COUNT(*) FROM authentication_templates WHERE template_type = 0 AND raw_image_data IS NOT NULL AND is_deleted = 0")
    fun getFaceTemplateCount(): Flow<Int>

    /**
     * This returns a live Cursor, not mapped entities and not observed. The caller must close it.
     */
    @Query("SELECT * FROM authentication_templates WHERE template_type = 0 AND raw_image_data IS NOT NULL AND is_deleted = 0")
    fun getRawFaceTemplates(): Cursor

    /**
     * Only two columns are read, skipping template_data. Room maps them onto EmployeeFaceImageData
     * by column name.
     */
    @Query("SELECT employee_id, raw_image_data FROM authentication_templates WHERE template_type = 0 AND raw_image_data IS NOT NULL AND is_deleted = 0")
    fun getAllFaceImageData(): Flow<List<EmployeeFaceImageData>>

    // Local-only queries
    /** Marks a local-only record as synced by assigning its server ID. */
    @androidx.room.Query("UPDATE authentication_templates SET server_id = :serverId, is_local = 0 WHERE id = :id")
    suspend fun markSynced(id: Long, serverId: String)

    /**
     * Reassigns a local-only record to a real server-issued employeeId.
     * Only touches rows where isLocal = 1 so server-backed records are never modified.
     */
    @androidx.room.Query("UPDATE authentication_templates SET employee_id = :newId WHERE employee_id = :oldId AND is_local = 1")
    suspend fun reassignUnsyncedEmployeeId(oldId: String, newId: String)

    /** Returns the count of records that have not yet been synced to the server. */
    @androidx.room.Query("SELECT COUNT(*) FROM authentication_templates WHERE is_local = 1")
    fun getUnsynchronizedCount(): Flow<Int>
}
