/*
 * Stores employee authentication templates locally, answers every read from local data sources,
 * and exchanges changes with a remote template service. Enrollment writes the template locally
 * first, then pushes it to the server from a coroutine on the repository's own scope.
 * syncTemplates does one combined delta exchange: it pushes unsynced and soft-deleted templates,
 * then applies server deletions, records the server ids it was given, and inserts templates the
 * server sent. Deletion keeps a soft-deleted row for any template the server already knows, so a
 * later sync can report it.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.employee_auth.FingerprintAlreadyEnrolledException
import com.quavalia.core.domain.employee_auth.FingerprintPosture
import com.quavalia.core.domain.employee_auth.LocalAuthenticationTemplateDataSource
import com.quavalia.core.domain.employee_auth.RemoteAuthenticationTemplateDataSource
import com.quavalia.core.domain.usecases.MatchFingerprintTemplateUseCase
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import com.quavalia.core.domain.utcZonedDateTimeFromLocal

import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import timber.log.Timber

class OfflineFirstEmployeeAuthRepository(
    private val localEmployeeDataSource: LocalEmployeeDataSource,
    private val localAuthenticationTemplateDataSource: LocalAuthenticationTemplateDataSource,
    private val remoteAuthenticationTemplateDataSource: RemoteAuthenticationTemplateDataSource,
    private val matchFingerprintTemplateUseCase: MatchFingerprintTemplateUseCase
) : EmployeeAuthRepository {

    /**
     * SupervisorJob keeps one failed background sync from cancelling the scope or other syncs, and
     * nothing in this class cancels the scope.
     */
    private val applicationScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override suspend fun upsertTemplate(
        template: AuthenticationTemplate
    ): Long = localAuthenticationTemplateDataSource.upsertTemplate(template)

    /**
     * Each template is upserted by its own call, so a failure partway through leaves the earlier
     * ones stored; an empty list does nothing.
     */
    override suspend fun upsertTemplates(templates: List<AuthenticationTemplate>) {
        templates.forEach { template ->
            localAuthenticationTemplateDataSource.upsertTemplate(template)
        }
    }

    // ==================== ENROLLMENT OPERATIONS ====================
    // WRITE: local first, then a background API call for the new template

    override suspend fun enrollFingerprintTemplate(
        fingerprintPosture: FingerprintPosture,
        templateData: String,
        employeeId: String
    ): Long {
        // Check if this fingerprint template already exists
        val existingEmployee = findByFingerprintTemplate(templateData)
        // The match runs against all stored fingerprint templates, so a finger already enrolled
        // under any employee is rejected, not only one under employeeId.
        if (existingEmployee != null) throw FingerprintAlreadyEnrolledException()

        // 1. Create template locally
        val now = utcZonedDateTimeFromLocal(LocalDate.now(), LocalTime.now())
        // Arguments are positional, so their order must follow the AuthenticationTemplate
        // constructor.
        val newTemplate = AuthenticationTemplate(
            0L,
            employeeId,
            AuthenticationTemplateType.Fingerprint,
            templateData,
            fingerprintPosture,
            null,
            true,
            now,
            false
        )
        // The id returned here is the key the background sync reloads by, and the row already
        // exists before that coroutine starts.
        val templateId = localAuthenticationTemplateDataSource.upsertTemplate(newTemplate)

        // 2. Sync in background
        syncTemplateInBackground(templateId)

        // Returns before the remote call finishes; if that call fails it is only logged, and the
        // template waits for a later sync.
        return templateId
    }

    override suspend fun enrollFaceTemplate(templateData: String, employeeId: String): Long {
        TODO("Not yet implemented")
    }

    override suspend fun deleteTemplateById(id: Long) {
        // An unknown id is a no-op.
        val template = localAuthenticationTemplateDataSource.getTemplateById(id) ?: return
        // A template with a server id is only soft-deleted so that syncTemplates can send that id
        // to the server; a local-only template has nothing to report and is removed outright.
        if (template.serverId != null) {
            localAuthenticationTemplateDataSource.softDeleteTemplateById(id)
        } else {
            localAuthenticationTemplateDataSource.hardDeleteTemplateById(id)
        }
    }

    /**
     * Rows are removed without any soft-delete step, so the server is not told about them.
     */
    override suspend fun deleteAll() =
        localAuthenticationTemplateDataSource.hardDeleteAll()

    // ==================== FINGERPRINT OPERATIONS ====================
    // READ: local only

    override suspend fun findByTimeId(timeId: String): Employee? =
        localEmployeeDataSource.findByTimeId(timeId)

    /**
     * Yields null when no template matches or when the matched employeeId has no local employee.
     */
    override suspend fun findByFingerprintTemplate(templateData: String): Employee? =
        localAuthenticationTemplateDataSource
            .getMatchingFingerprintTemplate(templateData, matchFingerprintTemplateUseCase)
            ?.employeeId
            ?.let { localEmployeeDataSource.getById(it) }

    override suspend fun findMultipleByEmployeeAndType(
        employeeIds: List<String>,
        templateTypes: List<AuthenticationTemplateType>
    ): List<AuthenticationTemplate> =
        localAuthenticationTemplateDataSource.findMultipleByEmployeeAndType(employeeIds, templateTypes)

    override fun getEmployeeTemplatesByType(
        employeeId: String,
        templateType: AuthenticationTemplateType
    ): Flow<List<AuthenticationTemplate>> =
        localAuthenticationTemplateDataSource.getEmployeeTemplatesByType(employeeId, templateType)

    override fun getFingerprintTemplateCount(): Flow<Int> =
        localAuthenticationTemplateDataSource.getFingerprintTemplateCount()

    override fun getFaceTemplateCount(): Flow<Int> =
        localAuthenticationTemplateDataSource.getFaceTemplateCount()

    // ==================== SYNC OPERATIONS ====================

    override fun getUnsynchronizedTemplateCount(): Flow<Int> =
        localAuthenticationTemplateDataSource.getUnsynchronizedTemplateCount()

    /**
     * Syncs a single template in a coroutine on the repository's own scope,
     * independent of the caller's scope.
     */
    override fun syncTemplateInBackground(id: Long) {
        applicationScope.launch {
            // Reloads by id because the template may have been deleted before the coroutine runs.
            val template = localAuthenticationTemplateDataSource.getTemplateById(id) ?: return@launch
            val result = remoteAuthenticationTemplateDataSource.createSingleTemplate(template)
            when (result) {
                is Result.Error -> Timber.e("Failed to sync template in background: $id")
                is Result.Success -> {
                    Timber.d("Successfully synced template in background: $id")
                    // The server's result is stored only on success; after an error the template
                    // stays unsynced.
                    localAuthenticationTemplateDataSource.markSynced(id, result.data)
                }
            }
        }
    }

    /**
     * The timestamp of the newest template received from the server serves as the delta cursor for
     * the server's changes.
     */
    override suspend fun syncTemplates(): Result<Unit, DataError> {
        // Get delta sync parameters
        val lastSyncedAt = localAuthenticationTemplateDataSource.findLatestNonLocalTemplateTimestamp()

        // Get templates to push
        val unsynced = localAuthenticationTemplateDataSource.getUnsynchronizedTemplates()
        val softDeleted = localAuthenticationTemplateDataSource.getSoftDeletedTemplates()
        // Soft-deleted templates without a server id are dropped here, since the server has
        // nothing to delete for them.
        val softDeletedServerIds = softDeleted.mapNotNull { it.serverId }

        // Call combined sync endpoint
        val syncResult = remoteAuthenticationTemplateDataSource.syncTemplates(
            lastSyncedAt,
            unsynced,
            softDeletedServerIds
        )

        val syncData = when (syncResult) {
            is Result.Error -> {
                Timber.w("Failed to sync templates: ${syncResult.error.name}")
                // Returns before any local change, so the next attempt sends the same templates
                // again.
                return syncResult
            }
            is Result.Success -> syncResult.data
        }

        // Only reached if the API call succeeded
        syncData.deletedIds.forEach { deletedId ->
            localAuthenticationTemplateDataSource.hardDeleteTemplateByServerId(deletedId)
            Timber.d("Hard deleted server-deleted template: $deletedId")
        }
        // Pairs by position, so serverIds must follow the order of unsynced, and zip stops at the
        // shorter list; for example, ids [5, 6, 7] with serverIds ["a", null, "c"] give (5, "a")
        // and (7, "c"), leaving template 6 unsynced.
        val syncedPairs = unsynced.zip(syncData.serverIds).mapNotNull { (template, serverId) ->
            serverId?.let { template.id to it }
        }
        localAuthenticationTemplateDataSource.markSyncedBatch(
            syncedPairs.map { it.first },
            syncedPairs.map { it.second }
        )
        // Server-sent templates go in last, after server deletions have been applied and server
        // ids recorded.
        syncData.newTemplates.forEach { template ->
            localAuthenticationTemplateDataSource.upsertTemplate(template)
            Timber.d("Inserted new server-sent template: ${template.serverId}")
        }

        return Result.Success(Unit)
    }
}
