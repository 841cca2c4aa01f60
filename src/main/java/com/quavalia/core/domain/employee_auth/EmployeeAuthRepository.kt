/*
 * Defines the domain-facing contract for authentication templates. Writes go through the upsert
 * methods. Deletes are either hard (by id, or all at once) or soft. Reads come as suspend
 * snapshots or as Flows, with counts wrapped in Loadable. Sync is either fire-and-forget per
 * template or awaited per employee with a typed Result.
 */
package com.quavalia.core.domain.employee_auth

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import kotlin.sequences.Sequence
import kotlinx.coroutines.flow.Flow

interface EmployeeAuthRepository {

    suspend fun upsertTemplates(templates: List<AuthenticationTemplate>)

    suspend fun upsertTemplate(template: AuthenticationTemplate): Long

    suspend fun deleteAll()

    suspend fun getRawFaceTemplates(): Sequence<Pair<String, ByteArray>>

    suspend fun listFaceTemplates() : List<AuthenticationTemplate>

    suspend fun deleteTemplateById(id: Long)

    suspend fun softDeleteTemplateById(id: Long)

    /**
     * This is not suspending and returns nothing, so the caller neither waits for the sync nor
     * learns whether it succeeded.
     */
    fun syncTemplateInBackground(id: Long)

    suspend fun syncEmployeeTemplates(employeeId: String): Result<Unit, DataError>

    fun getAllFaceImageData(): Flow<List<Pair<String, ByteArray>>>

    suspend fun findMultipleByEmployeeAndType(
        employeeIds: List<String>,
        templateTypes: List<AuthenticationTemplateType>
    ): List<AuthenticationTemplate>

    fun getEmployeeTemplatesByType(
        employeeId: String,
        templateType: AuthenticationTemplateType
    ): Flow<List<AuthenticationTemplate>>

    fun getFaceTemplateCount(): Flow<Loadable<Int>>

    fun getUnsynchronizedTemplateCount(): Flow<Loadable<Int>>

}
